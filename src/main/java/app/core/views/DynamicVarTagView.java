package app.core.views;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Dynamic var tag view
 * Used in tag editor
 */
public class DynamicVarTagView extends HBox {

    /**
     * Used for the height of the whole tag, of the label and of the square remove button.
     */
    public static final int TAG_HEIGHT = 24;
    public static final String DEFAULT_COLOR_HEX = "#4986e7";

    // Dynamic var
    private DynamicVar linkedVar;
    private String displayName = "";
    private int startCharacterIndex = 0;

    // Views
    private Image icon = null;
    private Label label = new Label();
    private Button btnRemove = new Button();

    /**
     * The start index is the tag's offset in the editor's raw text; removal uses it to find the
     * characters to delete.
     */
    public DynamicVarTagView(String tag, int startCharacterIndex, final Listener listener) {
        this.startCharacterIndex = startCharacterIndex;
        this.displayName = tag;

        // Lookup in dynamic var manager for actual tag
        this.linkedVar = DynamicVarManager.get().getDynamicVarByCode(tag);
        // An unknown code keeps the raw tag as its display name and gets DEFAULT_COLOR_HEX.
        if (linkedVar != null) {
            displayName = linkedVar.getName();
        }

        String css = "-fx-background-radius: 10;-fx-cursor: hand;";
        if (linkedVar != null) {
            css += "-fx-background-color: "+linkedVar.getColorHex()+";";
        } else {
            css += "-fx-background-color: "+DEFAULT_COLOR_HEX+";";
        }
        setStyle(css);

        // Create label
        label.setText(displayName);
        label.setStyle("-fx-text-fill: #ffffff;");
        label.setPadding(new Insets(0, 0, 2, 10));

        btnRemove.setOnAction(event -> {
            // Passes this view so the receiver can read its start index and code.
            if (listener != null) listener.onRemoveClicked(DynamicVarTagView.this);
        });
        btnRemove.setStyle("-fx-background-color: transparent;");
        btnRemove.setGraphic(new ImageView(ImagePool.get().getImage("icon_close.png", 16, 16)));
        btnRemove.setPadding(new Insets(0, 0, 2, 0));

        // Layout sizes
        JavaFXUtils.setNodeExactHeight(this, TAG_HEIGHT);
        JavaFXUtils.setNodeExactHeight(label, TAG_HEIGHT);
        JavaFXUtils.setButtonSize(btnRemove, TAG_HEIGHT, TAG_HEIGHT);


        // Add image if there is an icon
        if (icon != null) {
            getChildren().add(new ImageView(icon));
        }

        // Create view
        getChildren().addAll(label, btnRemove);
    }



    /**
     * Get tag code of this Dynamic var view
     * @return
     */
    public String getCode() {
        // Returns the manager's code when linked; otherwise returns the tag exactly as passed in.
        if (linkedVar != null) {
            return linkedVar.getCode();
        }
        return displayName;
    }

    /**
     * Get start character index of this thingie
     * @return
     */
    public int getStartCharacterIndex() {
        return startCharacterIndex;
    }

    /** Interface for receiving event upon remove */
    public interface Listener {

        void onRemoveClicked(DynamicVarTagView view);

    }
}
