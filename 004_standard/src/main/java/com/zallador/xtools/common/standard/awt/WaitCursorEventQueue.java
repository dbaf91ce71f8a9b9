package com.zallador.xtools.common.standard.awt;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Event queue that shows a wait cursor on the top-level windows of an event
 * source while the dispatching of the event takes longer than a given delay.
 * <p>
 * The top-level ancestor of an event source is determined with
 * {@link SwingUtilities#getRoot(Component)}; for a menu component its parent
 * (see {@link java.awt.MenuComponent#getParent()}) is used for that.
 * Beginning with this top-level ancestor the whole
 * chain of window owners is collected until a window without owner
 * is reached (see {@link #getWindows(Object)}).
 * </p>
 * <p>
 * Two maps are maintained that map the top-level ancestors to the 
 * events in progress belonging to this window and to the corresponding
 * cursor timer task (see {@link #parentMap} and {@link #timerTaskMap}).
 * So the wait cursor is only shown in the concerned window and its owners.
 * </p> 
 * 
 * <p>
 * To activate this event queue you can use the following code snippet:
 * <pre>
 * WaitCursorEventQueue waitCursorEventQueue = new WaitCursorEventQueue(500);
 * &hellip;
 * Toolkit.getDefaultToolkit().getSystemEventQueue().push(waitCursorEventQueue);
 * </pre>
 * </p>
 */
public class WaitCursorEventQueue extends EventQueue {
    
    /**
     * This is a daemon timer, so pending cursor tasks do not keep the JVM alive.
     */
    protected Timer timer = new Timer(true);
    protected long delay = 0;
    /**
     * Maps a top-level window to the events being dispatched for it. A window is present only
     * while its set is non-empty.
     */
    protected Map parentMap = new HashMap();
    /**
     * Holds at most one WaitCursorTask per window. The entry is removed when that window's last
     * event finishes.
     */
    protected Map timerTaskMap = new HashMap();

    /**
     * Create a <code>WaitCursorEventQueue</code>.
     * @param delay The delay (in milliseconds) after which the wait cursor
     * is shown while an event is being dispatched.
     */
    public WaitCursorEventQueue(long delay) {
        this.delay = delay;
    }    
    
    protected void dispatchEvent(AWTEvent event) {
        setWaitCursorEnabled(true, event);
        try {
            // The finally block removes the event even if dispatching throws. Otherwise the set
            // would never empty and the wait cursor would stay.
            super.dispatchEvent(event);
        } finally {
            setWaitCursorEnabled(false, event);
        }
    }
    
    public synchronized void setWaitCursorEnabled(boolean enable, AWTEvent event) {
        // An empty list, for sources outside any component hierarchy, makes this call a no-op.
        List windows = getWindows(event.getSource());
        for(Iterator it = windows.iterator(); it.hasNext();) {
            Component window = (Component) it.next();
            if (window != null) {
                if(enable) {
                    Set set = (Set) parentMap.get(window);
                    if(set != null)
                        set.add(event);
                    else {
                        // Only the first event of a busy period schedules a task, so the delay
                        // counts from the oldest event in progress.
                        set = new HashSet();
                        set.add(event);
                        parentMap.put(window, set);
                        // we started the first event belonging to that parent,
                        // so now we start a new task
                        startTimer(window);
                    }
                } else {
                    Set set = (Set) parentMap.get(window);
                    if(set != null) {
                        set.remove(event);
                        if(set.isEmpty()) {
                            // we completed the last one, so now
                            // we stop the task again:
                            parentMap.remove(window);
                            // If the task already ran, cancel restores the original cursor.
                            stopTimer(window);
                        }
                    }
                }
            }
        }
    }

    protected synchronized void startTimer(Component window) {
        TimerTask timerTask = (TimerTask) timerTaskMap.get(window);
        if(timerTask == null) {
            // A TimerTask can be scheduled only once, so each busy period gets a new task.
            timerTask = new WaitCursorTask(window);
            timerTaskMap.put(window, timerTask);
            timer.schedule(timerTask, delay);
        }
    }

    protected synchronized void stopTimer(Component window) {
        // Removing the entry lets the next busy period create a fresh task.
        TimerTask task = (TimerTask) timerTaskMap.remove(window);
        if(task != null)
            task.cancel();
    }

    /**
     * Get a collection of the <code>source</code> object's own top-level
     * ancestor and all its owners.
     * @param source The object the top-level ancestors should be retrieved for.
     * @return The collection of top-level ancestors.
     */
    protected List getWindows(Object source) {
        List result = new ArrayList();
        Component topLevelAncestor = getTopLevelAncestor(source);
        if(topLevelAncestor != null) {
            result.add(topLevelAncestor);
            if(topLevelAncestor instanceof Window) {
                // With the owner chain included, a dialog's owning frame also shows the wait
                // cursor.
                Window ancestor = ((Window) topLevelAncestor).getOwner();
                while(ancestor != null) {
                    result.add(ancestor);
                    ancestor = ancestor.getOwner();
                }
            }
        }
        return result;
    }

    /**
     * Get the object's top-level ancestor.
     * @param source The object whose top-level ancestor should be determined.
     * @return The top-level ancestor (maybe <code>null</code> if no top-level
     * ancestor could be found).
     */
    protected Component getTopLevelAncestor(Object source) {
        Component result = null;
        if(source instanceof Component) {
            result = SwingUtilities.getRoot((Component) source);
        } else if(source instanceof MenuComponent) {
            // A menu component is not a Component. Its parent supplies the root, and a parent that
            // is not a Component yields null.
            MenuContainer menuContainer = ((MenuComponent) source).getParent();
            if(menuContainer instanceof Component)
                result = SwingUtilities.getRoot((Component) menuContainer); 
        }
        return result;
    }

    public static void main(String[] args) {
        // The action handler blocks dispatch for 7 seconds, so after 500 ms the dialog and its
        // owner frame show the wait cursor.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new WaitCursorEventQueue(500));
        final javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        frame.getContentPane().setLayout(new java.awt.FlowLayout());
        
        final javax.swing.JDialog dialog = new javax.swing.JDialog(frame);
        dialog.getContentPane().setLayout(new java.awt.FlowLayout());
        javax.swing.JButton command = new javax.swing.JButton("action");
        dialog.getContentPane().add(command);
        dialog.setSize(200, 200);
        
        javax.swing.AbstractButton commandFrame = new javax.swing.JButton("open dialog");
        frame.getContentPane().add(commandFrame);
        
        command.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    Thread.currentThread().sleep(2000);
                    dialog.hide();
                    Thread.currentThread().sleep(5000);
                } catch (InterruptedException e) {
                }
            }
        });
        
        commandFrame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.show();
            }
        });
        
        frame.setSize(300, 300);
        frame.setVisible(true);
    }
    
    
    /**
     * When called from the main <code>WaitCursorEventQueue</code> for a particular action
     * this class will set the busy cursor in the assigned component.
     */
    public static class WaitCursorTask extends TimerTask {

        protected Component component = null;
        protected java.awt.Cursor originalCursor = null;

        public WaitCursorTask(Component component) {
            this.component = component;
        }

        public synchronized boolean cancel() {
            boolean result = super.cancel();
            // false means the task already ran or is about to run, since tasks are scheduled
            // before they can be cancelled here. A wait cursor already set is undone, and a run
            // still to come finds no component.
            if(!result) {
                if(component != null && originalCursor != null) {
                    component.setCursor(originalCursor);
                }
                component = null;
            }
            return result;
        }

        public synchronized void run() {
            if(component != null) {
                // The current cursor is saved so cancel can restore it.
                originalCursor = component.getCursor();
                component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    }
}
