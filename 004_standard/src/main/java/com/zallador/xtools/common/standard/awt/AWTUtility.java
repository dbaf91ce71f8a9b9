package com.zallador.xtools.common.standard.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AWTUtility {

	/**
	 * Shared by the two-window cascade overload, which fills it on every call.
	 */
	protected static Window[] helperWindowArray = new Window[2];
	
	protected static final int X_DISPLACEMENT = 20;
	protected static final int Y_DISPLACEMENT = 20;

	/**
	 * Bit masks for the result of checkCompletelyVisibleOnScreen. WIDTH_AND_HEIGHT_VISIBLE is both
	 * bits set.
	 */
	protected static final int WIDTH_VISIBLE = 1;
	protected static final int HEIGHT_VISIBLE = 2;
	protected static final int WIDTH_AND_HEIGHT_VISIBLE = 3;
	
	/**
	 * @return The x-displacement used by the #cascade(Window[]) method.
	 */
	protected static int getXDisplacement() {
		return X_DISPLACEMENT;
	}

	/**
	 * @return The y-displacement used by the #cascade(Window[]) method.
	 */
	protected static int getYDisplacement() {
		return Y_DISPLACEMENT;
	}
	
	/**
	 * Checks whether a window would fit completely on the screen, in width and in height,
	 * if it were placed at the given location shifted by the given displacement.
	 * 
	 * @param window The window to be checked.
	 * @param location The location the displacement is applied to.
	 * @param displacement The displacement (width is x, height is y).
	 * @return An integer indicating whether the window's width and height is visible on the screen (two separate bit
	 * 		   which can be checked with the masks WIDTH_VISIBLE/HEIGHT_VISIBLE). Width visible and
	 * 		   height visible is also accessible as a whole with the mask WIDTH_AND_HEIGHT_VISIBLE;
	 */
	protected static int checkCompletelyVisibleOnScreen(Window window, Point location, Dimension displacement) {
		int result = 0;
		
		Dimension windowSize = window.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The comparison is strict, so an edge landing exactly on the screen border counts as not
		// fitting. Only the right and bottom edges are tested; a negative position still counts as
		// fitting.
		if(location.x + displacement.width + windowSize.width < screenSize.width)
			result |= WIDTH_VISIBLE;
		if(location.y + displacement.height + windowSize.height < screenSize.height)
			result |= HEIGHT_VISIBLE;
		
		return result;
	}
	
	/**
	 * Places a window cascaded relative to another window.
	 * <br><br>Starting with the last displacement, the displacement directions (down-right, up-left,
	 * down-left, up-right) are tried until the new window fits completely on the screen at a location
	 * that has not been used yet. If no direction fits, the window is shifted back so that it stays on
	 * the screen where possible.
	 * @param oldWindow   The old window to which the new is to be cascaded.
	 * @param windowToAdd The window to be added.
	 * @param oldDisplacement The last displacement.
	 * @param occupiedLocations The list containing locations which have already been used and need not be
	 * 		  used again.
	 * @return The displacement to be used for the next window.
	 */
	protected static Dimension cascade(Window oldWindow, Window windowToAdd, Dimension oldDisplacement, List occupiedLocations) {
		// The result is a copy, so oldDisplacement keeps the reference magnitudes used for every
		// direction tried.
		Dimension displacement = new Dimension(oldDisplacement);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowToAddSize = windowToAdd.getSize();
		boolean positionFound = false;
		Point oldLocation = new Point(oldWindow.getLocation());
		// This holds the candidate top-left location of the new window, which is
		// the value compared with occupiedLocations.
		Point newLocation = new Point(oldLocation);
		newLocation.x += displacement.width;
		newLocation.y += displacement.height;
		int visibleWidthAndHeight = checkCompletelyVisibleOnScreen(windowToAdd, oldLocation, displacement);
		// At most four directions are tried: as given, both signs flipped, x flipped, y flipped.
		// The fifth step restores oldDisplacement and ends the loop with nothing found.
		while(!positionFound && (visibleWidthAndHeight != WIDTH_AND_HEIGHT_VISIBLE || occupiedLocations.contains(newLocation))){			
			if(displacement.width == oldDisplacement.width && displacement.height == oldDisplacement.height){
				displacement.width = - oldDisplacement.width;
				displacement.height = - oldDisplacement.height;
			} else if(displacement.width == -oldDisplacement.width && displacement.height == - oldDisplacement.height){
				displacement.width = - oldDisplacement.width;
				displacement.height = oldDisplacement.height;
			} else if(displacement.width == -oldDisplacement.width && displacement.height == oldDisplacement.height){					
				displacement.width = oldDisplacement.width;
				displacement.height = - oldDisplacement.height;
			} else{
				displacement.width = oldDisplacement.width;
				displacement.height = oldDisplacement.height;
				positionFound = true;
			}
			newLocation.x = oldLocation.x + displacement.width;
			newLocation.y = oldLocation.y + displacement.height;
			visibleWidthAndHeight = checkCompletelyVisibleOnScreen(windowToAdd, oldLocation, displacement);
		}
		// Also reached when every direction fits but is occupied. Then both bits are set, neither
		// branch runs, and the window goes to the occupied old-displacement location.
		if(visibleWidthAndHeight != WIDTH_AND_HEIGHT_VISIBLE || occupiedLocations.contains(newLocation)){
			int visibility = checkCompletelyVisibleOnScreen(windowToAdd, oldLocation, oldDisplacement);
			if((visibility & WIDTH_VISIBLE) == 0){
				// This is the overflow past the right edge. Example: screen 1024, old x 900,
				// displacement 20, width 300 gives 300 - (1024 - 920) = 196, so the new x is 704.
				// If the overflow exceeds the space on the left, the window goes to x 0 instead.
				int remainingWindowWidth = windowToAddSize.width - (screenSize.width - (oldLocation.x + oldDisplacement.width));
					if(remainingWindowWidth <= oldLocation.x + oldDisplacement.width)
						displacement.width = -remainingWindowWidth;
					else
						displacement.width = -oldLocation.x;
			}
			if((visibility & HEIGHT_VISIBLE) == 0){
				// The same rule applies vertically.
				int remainingWindowHeight = windowToAddSize.height - (screenSize.height - (oldLocation.y + oldDisplacement.height));
					if(remainingWindowHeight <= oldLocation.y + oldDisplacement.height)
						displacement.height = -remainingWindowHeight;
					else
						displacement.height = -oldLocation.y;
			}
		}
		oldLocation.x += displacement.width;
		oldLocation.y += displacement.height;
		windowToAdd.setLocation(oldLocation);
		// The moved location is stored, so later windows in the same run avoid it.
		occupiedLocations.add(oldLocation);
			
		// The magnitudes of oldDisplacement are kept but with the signs actually used, so the next
		// window continues in that direction. A pulled-back -196 becomes -20, and a zero component
		// counts as non-positive.
		if(displacement.width > 0)
			if(oldDisplacement.width > 0)
				displacement.width = oldDisplacement.width;
			else
				displacement.width = -oldDisplacement.width;
		else
			if(oldDisplacement.width < 0)
				displacement.width = oldDisplacement.width;
			else
				displacement.width = -oldDisplacement.width;		
		if(displacement.height > 0)
			if(oldDisplacement.height > 0)
				displacement.height = oldDisplacement.height;
			else
				displacement.height = -oldDisplacement.height;
		else
			if(oldDisplacement.height < 0)
				displacement.height = oldDisplacement.height;
			else
				displacement.height = -oldDisplacement.height;
			
		return displacement;
	}
	
	/**
	 * Cascades the given windows, each one relative to its predecessor.
	 * @param windows The windows to be cascaded.
	 * @see #cascade(Window, Window, Dimension, List) for details.
	 */
	public static void cascade(Window[] windows){
		// With fewer than two windows there is no predecessor to cascade from.
		if(windows == null || windows.length <= 1)
			return;
		Dimension oldDisplacement = new Dimension(getXDisplacement(), getYDisplacement());
		// This list is shared by all steps of one run. The first window's own location is never
		// added.
		List occupiedLocations = new ArrayList();
		for(int i = 0; i < windows.length - 1; i++)
			oldDisplacement = cascade(windows[i], windows[i + 1], oldDisplacement, occupiedLocations);
	}

	/**
	 * See {@link #cascade(Window[])}
	 * @param window1 first Window
	 * @param window2 second Window
	 */
	public static synchronized void cascade(Window window1, Window window2) {
		// Synchronization keeps concurrent two-window calls from overwriting each other's entries
		// in the shared array.
		helperWindowArray[0] = window1;
		helperWindowArray[1] = window2;
		cascade(helperWindowArray);
	}
	
	public static void centerOnScreen(Window window){
		if(window != null){			
			Dimension windowSize = window.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// A window larger than the screen gets a negative coordinate here.
			window.setLocation((screenSize.width-windowSize.width)/2,(screenSize.height-windowSize.height)/2);			
		}
	}
	
	/**
	 * Center the given <code>Window</code> in the middle of the specified <code>component</code>. If the specified
	 * <code>component</code> is <code>null</code> or not visible, the window shall be centered on the screen.
	 * 
	 * @param window The window which shall be centered.
	 * @param centerComponent The component which is used as reference for window-centering.
	 */
	public static void center(Window window, Component centerComponent) {
	    Toolkit tk = window.getToolkit();
	    Dimension screen = tk.getScreenSize();
	    Dimension size = window.getSize();
	    boolean scale = false;
	    
	    // Only an oversized window is resized; any other is just moved. Example: a 1500x600 window
	    // on a 1280x1024 screen becomes 1280x600.
	    if(size.width > screen.width || size.height > screen.height) {
	        scale = true;
	        // shrink only if truly necessary
	        size = new Dimension(Math.min(size.width, screen.width), 
	                                Math.min(size.height, screen.height));
	    }
	    
	    int x, y;
	    
	    if (centerComponent != null && centerComponent.isVisible()){
	        Point loc = centerComponent.getLocation();
	        Dimension componentSize = centerComponent.getSize();
	        
	        x = loc.x + (componentSize.width - size.width) / 2;
	        y = loc.y + (componentSize.height - size.height) / 2;
	    }
	    else{
	        x = (screen.width - size.width) / 2;
	        y = (screen.height - size.height) / 2;
	    }

        // Max is applied last, so the top-left corner stays on screen. Example: x 1000 with width
        // 400 on a 1280 screen becomes 880.
        x = Math.min(x, screen.width - size.width);
        y = Math.min(y, screen.height - size.height);

        x = Math.max(x, 0);
        y = Math.max(y, 0);
	    

        if (scale) {
            window.setBounds(x, y, size.width, size.height);
        }
	    else{
	        window.setLocation(x, y);
	    }
	}	
	
	public static void main(String[] args) {
		java.awt.Frame window = new java.awt.Frame("Centered Frame");
		window.setSize(300, 200);
		centerOnScreen(window);
		window.setVisible(true);

		try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {}
        
        window.setVisible(false);
        

		// Frame sizes may be 0. The frames are cascaded starting from the centered first frame.
		javax.swing.JFrame[] jframes = new javax.swing.JFrame[30];
		Random random = new Random();
		for(int i = 0; i < jframes.length; i++) {
			jframes[i] = new javax.swing.JFrame(Integer.toString(i));
			jframes[i].setSize(random.nextInt(500), random.nextInt(400));
			jframes[i].setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
			jframes[i].setVisible(true);
		}
		
		centerOnScreen(jframes[0]);
		cascade(jframes);
	}

}
