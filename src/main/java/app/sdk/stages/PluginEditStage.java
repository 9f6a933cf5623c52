/*
 * Builds an undecorated dialog with one labelled input row for each data item of a plugin action.
 * When confirmed, it copies every row back into an action and passes that action to the parent
 * window. The constructor takes the action from its first argument and builds the rows through
 * getLeftControls, which fills the shared controls list that the confirm handler later walks.
 * Calling setData after construction switches the dialog to editing mode and fills the rows from
 * an existing action's stored values. Confirming then writes into that action and asks the parent
 * to reload instead of adding a new action.
 */
package app.sdk.stages;

import app.core.api.actions.BaseAction;
import app.core.views.TextFieldWithButton;
import app.frames.FlowEditorStage;
import app.frames.TouchButtonStage;
import app.sdk.PluginAction;
import app.sdk.PluginActionData;
import app.sdk.PluginActionDataChoice;
import app.sdk.PluginActionDataFile;
import app.sdk.PluginActionValue;
import app.sdk.PluginDataEntity;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PluginEditStage extends Stage {
	
	/**
	 * Kept so that anonymous handler classes, where this means the handler, can still reach the
	 * stage.
	 */
	private PluginEditStage ref = this;
	/**
	 * Scene coordinates of the last press on the title bar, subtracted from the screen position
	 * while dragging so the window keeps its grab point.
	 */
	private double xOffset = 0;
    private double yOffset = 0;
	private Stage parent;
	/**
	 * Stays false until setData runs, and decides which branch the confirm handler takes.
	 */
	private boolean isEditing = false; 
	private BaseAction editAction = null;
	private PluginAction action = null;
	/**
	 * Base window height in pixels; each row built by getLeftControls adds 32 on top of it.
	 */
	private int stageHeight = 220;
	
	/**
	 * One entry per input row, in the order of the action's data; the confirm handler and setData
	 * both walk it, so it must be built before either runs.
	 */
	private ArrayList<PluginDataEntity> controls = new ArrayList<PluginDataEntity>();
	
	public PluginEditStage(Stage parent, Object[] args)
	{    	
		this.parent = parent;
		
		// The first argument, when present, is the plugin action whose data items define the rows.
		if(args.length > 0)
		{
			action = (PluginAction)args[0];
		}
		
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				// In editing mode the values go into the action passed to setData and the parent
				// only reloads; otherwise they go into the constructor's action, which the parent
				// adds.
				if(isEditing)
				{
					for(PluginDataEntity dataEntity : controls)
					{
						((PluginAction)editAction).setValue(dataEntity);
					}
					
					// Only these two parent types receive a callback; with any other parent the
					// values are written and the stage still hides.
					if(parent instanceof TouchButtonStage)
					{
						((TouchButtonStage)parent).reloadActionsAndEvents();
					}
					else if(parent instanceof FlowEditorStage)
					{
						((FlowEditorStage)parent).reloadActionsAndEvents();
					}					
				}
				else
				{
					for(PluginDataEntity dataEntity : controls)
					{
						action.setValue(dataEntity);
					}
									
					if(parent instanceof TouchButtonStage)
					{
						((TouchButtonStage)parent).addAction(action);
					}
					else if(parent instanceof FlowEditorStage)
					{
						((FlowEditorStage)parent).addAction(action);
					}
				}
				// Runs after either branch, so confirming always closes the dialog.
				ref.hide();
			}
		}));
		// The title bar shows the action's name and, through setDraggable, also acts as the handle
		// for moving the undecorated window.
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, action.getName());
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setLeft(getLeftControls()); 
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 605, stageHeight);
		setScene(scene);
		
		// Escape closes without writing any values; every key event is consumed here, whatever the
		// key.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE)
                {
                	ref.hide();
                }
                
                event.consume();                
            }
        });
	}
	
	public void setDraggable(BorderPane root)
	{
		root.setOnMousePressed(new EventHandler<MouseEvent>() 
        {
            @Override 
            public void handle(MouseEvent event) 
            {
                // Remembers where inside the scene the press landed.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
         
        root.setOnMouseDragged(new EventHandler<MouseEvent>() 
        {
             @Override 
             public void handle(MouseEvent event) 
             {
                 // Example: a press at scene x 40 followed by a drag to screen x 500 places the
                 // stage at x 460.
                 ref.setX(event.getScreenX() - xOffset);
                 ref.setY(event.getScreenY() - yOffset);
             }
        });
	}
	
	private BorderPane getLeftControls()
	{
		BorderPane box = new BorderPane();		

		// With no action the pane stays empty and the controls list is left untouched.
		if(action == null)
		{
			return box;
		}
		
		// Cleared first so that building the rows again does not leave stale entries for the
		// handlers to walk.
		controls.clear();
		
	    if(action.getDescription() != null)
		{
			Label info = new Label(action.getDescription());
			info.getStyleClass().add("StandardLabel");
			info.setWrapText(true);
			// 585 pixels plus the 10 pixel margins on each side fills the 605 pixel wide scene.
			info.setMaxWidth(585);
			box.setTop(info);
			BorderPane.setMargin(info, new Insets(10, 10, 10, 10));
		}	
		    	
		VBox vbox = new VBox(0);
    	for(PluginActionData data : action.getData())
    	{
    		HBox hbox = new HBox(10);
    		Label lblPage = new Label(data.getLabel());
        	lblPage.getStyleClass().add("StandardLabel");
        	JavaFXUtils.setNodeExactWidth(lblPage, 200);
        	hbox.getChildren().add(lblPage);
        	HBox.setMargin(lblPage, new Insets(14, 10, 10, 10));
        	
        	// A type matched by no case still gets its label, but no control and no controls
        	// entry, so nothing is saved for it.
        	switch(data.getType())
        	{
		    	case "text":
		    		TextField text = new TextField();
		        	text.getStyleClass().add("StandardTextfield");
		        	JavaFXUtils.setNodeExactWidth(text, 280);
		        	hbox.getChildren().add(text);
		        	HBox.setMargin(text, new Insets(10, 10, 10, 10));
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), text)); 
		        	break;
		    	case "number":
		    		TextField number = new TextField();
		        	number.getStyleClass().add("StandardTextfield");
		        	JavaFXUtils.setNodeExactWidth(number, 100);
		        	hbox.getChildren().add(number);
		        	HBox.setMargin(number, new Insets(10, 10, 10, 10));
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), number)); 
		        	break;
		    	case "choice":
		    		ComboBox<String> choiceCombobox = new ComboBox<String>();
		        	choiceCombobox.getStyleClass().add("StandardComboBox");
		        	JavaFXUtils.setNodeExactWidth(choiceCombobox, 280);
		        	hbox.getChildren().add(choiceCombobox);
		        	HBox.setMargin(choiceCombobox, new Insets(10, 10, 10, 10));
		        	choiceCombobox.getItems().clear();
		        	// Assumes that data of type choice is always a PluginActionDataChoice; any
		        	// other class fails this cast.
		        	choiceCombobox.getItems().addAll(((PluginActionDataChoice)data).getChoices());
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), choiceCombobox));
		        	break;
		    	case "switch":
		    		ComboBox<String> switchCombobox = new ComboBox<String>();
		        	switchCombobox.getStyleClass().add("StandardComboBox");
		        	JavaFXUtils.setNodeExactWidth(switchCombobox, 100);
		        	hbox.getChildren().add(switchCombobox);
		        	HBox.setMargin(switchCombobox, new Insets(10, 10, 10, 10));
		        	switchCombobox.getItems().clear();
		        	// A switch offers only these two fixed strings, and these strings are what
		        	// setData sets back as the value.
		        	switchCombobox.getItems().add("On");
		        	switchCombobox.getItems().add("Off");
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), switchCombobox)); 
		        	break;
		    	case "color":
		    		ColorPicker colorPicker = new ColorPicker();
		        	hbox.getChildren().add(colorPicker);
		        	HBox.setMargin(colorPicker, new Insets(10, 10, 10, 10));
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), colorPicker));
		        	break;
		    	// File and folder rows share one control; what the button opens depends on the
		    	// data's class, not on its type string.
		    	case "file":
		    	case "folder":
		    		TextFieldWithButton path = new TextFieldWithButton("...");
		    		path.getTextFieldPart().getStyleClass().add("StandardTextfield");
		    		path.setButtonHandler(event -> {
		    			File chosen;
		    			if(data instanceof PluginActionDataFile) {
		    				FileChooser fileChooser = new FileChooser();
		    				List<String> extensions = ((PluginActionDataFile)data).getExtensions();
		    				// An empty extension list leaves the file chooser unfiltered.
		    				if(!extensions.isEmpty())
		    					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Supported files", extensions));
		    				chosen = fileChooser.showOpenDialog(ref);
		    			} else {
		    				chosen = new DirectoryChooser().showDialog(ref);
		    			}
		    			// A cancelled dialog returns null and leaves the current text as it was.
		    			if(chosen != null)
		    				path.setText(chosen.getAbsolutePath());
		    		});
		        	JavaFXUtils.setNodeExactWidth(path, 280);
		        	hbox.getChildren().add(path);
		        	HBox.setMargin(path, new Insets(10, 10, 10, 10));
		        	controls.add(PluginDataEntity.create(data.getId(), data.getType(), path));
		        	break;
		    	}
        	
		    	vbox.getChildren().add(hbox);    
		    	// The height grows with each row: after the third row it is 220 + 3 * 32 = 316.
		    	int rows = vbox.getChildren().size();
		    	ref.setHeight(stageHeight + (rows * 32));
    	}	
    	box.setLeft(vbox);    	
    	return box;				
	}
	
	private VBox getMiddelControls()
	{
		VBox box = new VBox(10);

		return box;
	}
	
	private VBox getRightControls()
	{
		VBox box = new VBox(10);
		
		return box;
	}

	/**
	 * Must run after construction, because it fills the controls already built. Each control
	 * receives every stored value whose id matches ignoring case, so with duplicate ids the last
	 * one wins.
	 */
	public void setData(BaseAction editAction) 
	{
		this.editAction = editAction;
		isEditing = true;
		ArrayList<PluginActionValue> values = ((PluginAction)editAction).getValues();
		for(PluginDataEntity dataEntity : controls)
		{
			for(PluginActionValue value : values)
			{
				if(value.getId().equalsIgnoreCase(dataEntity.getId()))
				{
					// The case comes from the stored value's type rather than the row's, so each
					// cast assumes the two agree; types that match no case are skipped.
					switch(value.getType())
			    	{
				    	case "text":
				    		TextField txt = (TextField)dataEntity.getControl();
				    		txt.setText((String)value.getValue());				    		
				        	break;
				    	case "number":
				    		TextField nmbr = (TextField)dataEntity.getControl();
				    		nmbr.setText((String)value.getValue()); 
				        	break;
				    	case "choice":
				    		ComboBox<String> combo = (ComboBox<String>) dataEntity.getControl();
				    		combo.setValue((String)value.getValue());
				        	break;
				    	case "switch":
				    		ComboBox<String> switchCombobox = (ComboBox<String>)dataEntity.getControl();
				    		switchCombobox.setValue((String)value.getValue());
				        	break;
				    	case "color":
				    		ColorPicker color = (ColorPicker)dataEntity.getControl();
				    		// Colors are stored as hex text and converted back into a color for
				    		// the picker.
				    		color.setValue(ColorUtil.convertHexToJavaxColor((String)value.getValue()));
				    		break;
				    	case "file":
				    		TextFieldWithButton twb = (TextFieldWithButton)dataEntity.getControl();
				    		twb.getTextFieldPart().setText((String)value.getValue());
				    		break;
				    	case "folder":
				    		TextFieldWithButton folder = (TextFieldWithButton)dataEntity.getControl();
				    		folder.getTextFieldPart().setText((String)value.getValue());
				    		break;
			    	}
				}
			}
		}
	}
}
