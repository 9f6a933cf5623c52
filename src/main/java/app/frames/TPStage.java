/*
 * Base stage that can be dragged by a given pane and shown centred on the monitor under the mouse
 * pointer. Centring uses the width and height recorded with setDefaultBounds or setCurrentBounds,
 * not the stage's measured size.
 */
package app.frames;

import java.awt.MouseInfo;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class TPStage extends Stage {
	
	// DRAG DROP Stage
	private double xOffset = 0;
	private double yOffset = 0;
	
	/**
	 * Stored by setDefaultBounds; nothing else in this class reads them.
	 */
	private double defaultWidth = 500;
	private double defaultHeight = 300;
	
	/**
	 * The size used when centring in showScreenAware; it can change without changing the default
	 * size.
	 */
	private double realWidth = 500;
	private double realHeight = 300;

	/**
	 * Same drag behaviour as the category window: the window keeps the pressed point under the
	 * cursor.
	 */
	public void setDraggable(BorderPane root)
	{
	    root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
	    root.setOnMouseDragged(new EventHandler<MouseEvent>() {
	        @Override
	        public void handle(MouseEvent event) {
	            setX(event.getScreenX() - xOffset);
	            setY(event.getScreenY() - yOffset);
	        }
	    });
	}
	
	public void setDefaultBounds(double width,double height)
	{
		this.defaultWidth = width;
		this.defaultHeight = height;
		
		this.realWidth = width;
		this.realHeight = height;
	}
	
	public void setCurrentBounds(double width,double height)
	{
		this.realWidth = width;
		this.realHeight = height;
	}
	
	public void showScreenAware()
	{
		// The pointer position comes from AWT and selects which screen to centre on.
		double x = MouseInfo.getPointerInfo().getLocation().x;
		double y = MouseInfo.getPointerInfo().getLocation().y;
		
		try {
			Screen screen = Screen.getScreensForRectangle(x, y, 100, 100).get(0);
			
			double offsetX = realWidth * 0.5;
			double offsetY = realHeight * 0.5;
			
			// Centres on that screen's full bounds: a screen starting at x 1920 and 1920 wide,
			// with realWidth 500, gives 1920 + 960 - 250 = 2630.
			double newLocX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5 - offsetX;
			double newLocY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5 - offsetY;
			
			this.setX(newLocX);
			this.setY(newLocY);
			
		} catch (Exception e) {
			// If no screen matches or the lookup fails, the position is left unchanged and the
			// stage is still shown.
			System.out.println("Error TPAlert screen aware: " + e.getMessage());
		}
		
		this.show();
	}
	
	
}
