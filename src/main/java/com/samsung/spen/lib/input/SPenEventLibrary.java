/*
 * Adapts Android touch and hover events to the pen listener interfaces and drives the pen's hover
 * pointer icon. Touch events are classified by SPenLibrary.getEvent into finger, pen or eraser
 * input and dispatched, with side-button press and release found by comparing each event against
 * the previous one. Every hover setter ends in attachHoverListener, which installs an
 * OnHoverListener that sets a built-in icon or adds a custom drawable through HoverIconManager on
 * enter and move, restores the default icon on exit, then forwards the event. The icon-only
 * setters reuse the hoverListener field, which only the two-argument setSPenHoverListener stores.
 * One detachment receiver is kept from registration until unregistration.
 */
package com.samsung.spen.lib.input;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.lib.input.core.SPenDetachmentReceiver;
import com.samsung.spen.lib.input.core.HoverIconManager;
import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.lang.reflect.InvocationTargetException;

/**
 * Holds per-instance state (the stored hover listener and the detachment receiver), so icon
 * changes and unregistering must go through the same instance that registered.
 */
public class SPenEventLibrary {

    public static final int HOVERING_SPENICON_UNDEFINED = -1;

    public static final int HOVERING_SPENICON_CUSTOM = 0;

    /**
     * MIN and DEFAULT share the value 1, so the range checks accept DEFAULT but reject UNDEFINED
     * (-1) and CUSTOM (0).
     */
    public static final int HOVERING_SPENICON_MIN = 1;

    public static final int HOVERING_SPENICON_DEFAULT = 1;

    public static final int HOVERING_SPENICON_CURSOR = 2;

    public static final int HOVERING_SPENICON_SPLIT_01 = 3;

    public static final int HOVERING_SPENICON_SPLIT_02 = 4;

    public static final int HOVERING_SPENICON_MOVE = 5;

    public static final int HOVERING_SPENICON_RESIZE_01 = 6;

    public static final int HOVERING_SPENICON_RESIZE_02 = 7;

    public static final int HOVERING_SPENICON_RESIZE_03 = 8;

    public static final int HOVERING_SPENICON_RESIZE_04 = 9;

    public static final int HOVERING_SPENICON_MORE = 10;

    public static final int HOVERING_SCROLLICON_POINTER_01 = 11;

    public static final int HOVERING_SCROLLICON_POINTER_02 = 12;

    public static final int HOVERING_SCROLLICON_POINTER_03 = 13;

    public static final int HOVERING_SCROLLICON_POINTER_04 = 14;

    public static final int HOVERING_SCROLLICON_POINTER_05 = 15;

    public static final int HOVERING_SCROLLICON_POINTER_06 = 16;

    public static final int HOVERING_SCROLLICON_POINTER_07 = 17;

    public static final int HOVERING_SCROLLICON_POINTER_08 = 18;

    public static final int HOVERING_SPENICON_HIDE = 19;

    /**
     * MAX equals HIDE (19), so the inclusive check MIN..MAX accepts every built-in type from 1
     * through 19.
     */
    public static final int HOVERING_SPENICON_MAX = 19;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SPenTouchListener
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void setSPenTouchListener(View view, final SPenTouchListener listener) {
        // Replaces any touch listener already set on the view; the anonymous class carries its own
        // side-button state, so each view tracks presses separately.
        view.setOnTouchListener(new View.OnTouchListener() {
            // Remembers the side-button state of the previous event so only transitions fire
            // callbacks.
            public boolean sideButtonDown = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (listener != null) {
                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    //
                    // Touch Event
                    //
                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    SPenEvent spenEvent = SPenLibrary.getEvent(event);

                    // Only one branch runs; an event that is none of finger, pen or eraser leaves
                    // result false, and the view treats the touch as unconsumed.
                    if (spenEvent.isFinger()) {
                        result = listener.onTouchFinger(v, event);
                    } else if (spenEvent.isPen()) {
                        result = listener.onTouchPen(v, event);
                    } else if (spenEvent.isEraserPen()) {
                        result = listener.onTouchPenEraser(v, event);
                    }

                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    //
                    // Side Button Event
                    //
                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    boolean buttonDown = spenEvent.isSideButtonPressed();
                    // Edge detection example: button states false, true, true, false over four
                    // events give one onTouchButtonDown on the second event and one
                    // onTouchButtonUp on the fourth. The return values of these callbacks are
                    // ignored.
                    if (!sideButtonDown && buttonDown) {
                        listener.onTouchButtonDown(v, event);
                    } else if (sideButtonDown && !buttonDown) {
                        listener.onTouchButtonUp(v, event);
                    }
                    // Updated on every event, including ones no branch above handled, so the next
                    // comparison is always against the latest state.
                    sideButtonDown = buttonDown;
                }

                return result;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SPenHoverListener
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isHoverListenerSupport() {
        // Returns true only when the release string begins with "4.", e.g. "4.1.2" gives true and
        // "2.3.6" gives false; every hover method checks this first.
        return Build.VERSION.RELEASE.startsWith("4.");
    }//isHoverListenerSupport()

    /**
     * Requires both the release check and the named system feature; a null context or package
     * manager yields false rather than an exception.
     */
    public static boolean isHoverIconSupport(Context context) {

        boolean availableToGetHoverIcon = false;


        if (!isHoverListenerSupport()) {
            return availableToGetHoverIcon;
        } else {

            if (context != null) {
                PackageManager packageManager = context.getPackageManager();

                if (packageManager != null) {

                    availableToGetHoverIcon = packageManager
                            .hasSystemFeature("com.sec.feature.hovering_ui");
                }
            }

            return availableToGetHoverIcon;

        }
    }//isHoverIconSupport

    /**
     * Set only by the two-argument setSPenHoverListener; the icon-only setters pass it on so
     * changing the icon keeps the listener. If never set, it is null and hover events go to
     * view.onHoverEvent.
     */
    private SPenHoverListener hoverListener = null;

    public void setSPenHoverListener(View view, SPenHoverListener listener) {
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Listener cannot be supported under android ICS");
            return;
        } else {
            hoverListener = listener;
            // Passing no drawable and UNDEFINED makes attachHoverListener reset the pointer to the
            // default icon and install a listener that changes no icon.
            attachHoverListener(view, hoverListener, null, HOVERING_SPENICON_UNDEFINED);
        }
    }//setSPenHoverListener


    /**
     * When Android version is 'ICS' -> Return false
     * <p>
     * Not Support Hovering Icon
     * When Android version is 'JellyBean' and not Support Hovering Icon -> Return false
     * <p>
     * Return
     * : true -> Success to set change the S pen icon,
     * : false -> Fail to set change the S pen icon or Not support Hovering Icon
     */
    public boolean setSPenHoverIcon(Context context, View view, int hoverIconType) {

        boolean success = false;

        if (view == null) {
            Log.e("SPenEventLibrary", "View Parameter is NULL.");
            return success;
        } else if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            return success;
        } else if (!isHoverIconSupport(context)) {
            Log.e("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
            return success;
        } else if (hoverIconType < HOVERING_SPENICON_MIN || hoverIconType > HOVERING_SPENICON_MAX) {
            Log.e("SPenEventLibrary", "S Pen Hover Icon is invalid : " + hoverIconType);
            return success;
        } else {
            // Reinstalls the hover listener on the view with the new type and the stored listener;
            // the icon itself is applied later, on the next hover enter or move.
            attachHoverListener(view, hoverListener, null, hoverIconType);
            return true;
        }

    }//setSPenHoverIcon()


    /**
     * When Android version is 'ICS' -> Return false
     * <p>
     * Not Support Hovering Icon
     * When Android version is 'JellyBean' and not Support Hovering Icon -> Return false
     * <p>
     * Return
     * : true -> Success to set change the S pen icon,
     * : false -> Fail to set change the S pen icon or Not support Hovering Icon
     */
    public boolean setSPenCustomHoverIcon(Context context, View view, Drawable drawable) {

        boolean success = false;

        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            return success;
        } else if (!isHoverIconSupport(context)) {
            Log.e("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
            return success;
        } else {
            // No null check on the view here; a null view leaves the listener uninstalled, yet
            // true is still returned. Passing -1 as the type means only the drawable is used.
            attachHoverListener(view, hoverListener, drawable, -1);
            return true;
        }

    }//setSPenCustomHoverIcon()

    /**
     * Unlike the icon-only setters, this returns true whenever the release check passes: an
     * unsupported device or an out-of-range type (e.g. 0 or 20) still installs the listener, just
     * with no icon change.
     */
    public boolean setSPenHoverListener(Context context, View view, SPenHoverListener listener, int hoverIconType) {

        boolean success = false;

        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            return success;
        } else if (!isHoverIconSupport(context)) {
            Log.w("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
            attachHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
        } else if (hoverIconType < HOVERING_SPENICON_MIN || hoverIconType > HOVERING_SPENICON_MAX) {
            Log.w("SPenEventLibrary", "S Pen Hover Icon is invalid : " + hoverIconType);
            Log.w("SPenEventLibrary", "Hover icon will be set as undefined");
            attachHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
        } else {
            attachHoverListener(view, listener, null, hoverIconType);
        }
        return true;
    }//setSPenHoverListener

    public boolean setSPenCustomHoverListener(Context context, View view, SPenHoverListener listener, Drawable drawable) {
        boolean success = false;

        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Event is not supported under android ICS");
            return success;
        } else {

            // A null drawable skips the feature check and reaches the else branch, which with -1
            // behaves as UNDEFINED; only a non-null drawable on a device without the feature is
            // downgraded explicitly.
            if (drawable != null && !isHoverIconSupport(context)) {
                Log.w("SPenEventLibrary", "S Pen Hover Icon is not supported in this device");
                attachHoverListener(view, listener, null, HOVERING_SPENICON_UNDEFINED);
            } else {
                attachHoverListener(view, listener, drawable, -1);
            }
        }
        return true;
    }//setSPenCustomHoverListener

    /**
     * drawable and hoverIconType are captured by the anonymous listener, so each call fixes the
     * icon behaviour for that view until the next call replaces the listener.
     */
    private void attachHoverListener(View view, final SPenHoverListener listener, final Drawable drawable, final int hoverIconType) {
        if (!isHoverListenerSupport()) {
            Log.e("SPenEventLibrary", "S Pen Hover Listener cannot be supported under android ICS");
            return;
        } else {

            // With neither a drawable nor a type, the pointer is reset to the default icon at once
            // rather than waiting for a hover exit.
            if (drawable == null && hoverIconType == HOVERING_SPENICON_UNDEFINED) {
                removeCustomHoveringIcon2(HOVERING_SPENICON_UNDEFINED);
            }

            if (view != null) {
                // Replaces any hover listener already on the view, so the last setter called for a
                // view wins.
                view.setOnHoverListener(new View.OnHoverListener() {

                    // Each listener instance holds the id from its most recent
                    // addCustomHoveringIcon call until exit. It stays -1 for built-in types.
                    public int hoverIconId = HOVERING_SPENICON_UNDEFINED;
                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    //
                    // Side Button Event
                    //
                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                    public int lastButtonState = 0;

                    // Icon handling runs before the listener call on every event, so the icon is
                    // in place whatever the listener returns.
                    @Override
                    public boolean onHover(View view, MotionEvent event) {

                        /////////////////////////////////////////////////////////////////////////////////////////////////////
                        //
                        // Hover Event
                        //
                        /////////////////////////////////////////////////////////////////////////////////////////////////////
                        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                            if (drawable != null) {
                                // Each enter registers the drawable again and keeps the new id,
                                // overwriting any id still held.
                                hoverIconId = addCustomHoveringIcon(drawable);
                            } else if (hoverIconType != HOVERING_SPENICON_UNDEFINED) {
                                // Built-in types need no id; setting the type is enough, and exit
                                // restores the default.
                                setHoveringIcon2(hoverIconType);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {

                            if (drawable != null) {
                                // Resets to the default icon and removes the added drawable;
                                // clearing the id afterwards lets the next enter or move add it
                                // again.
                                removeCustomHoveringIcon2(hoverIconId);
                                hoverIconId = HOVERING_SPENICON_UNDEFINED;
                            } else if (hoverIconType != HOVERING_SPENICON_UNDEFINED) {
                                // For built-in types hoverIconId is still -1 here, so this call
                                // mainly restores the default icon.
                                removeCustomHoveringIcon2(hoverIconId);
                            }

                        } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                            if (drawable != null) {
                                // A hover move adds the drawable only when no icon id is held.
                                if (hoverIconId == HOVERING_SPENICON_UNDEFINED) {
                                    // Also covers a failed add on enter: addCustomHoveringIcon
                                    // returns -1 on error, so each move retries until an id is
                                    // obtained.
                                    hoverIconId = addCustomHoveringIcon(drawable);
                                }
                            } else if (hoverIconType != HOVERING_SPENICON_UNDEFINED) {
                                // Reapplied on every move, so the icon appears even if the enter
                                // event was not delivered to this view.
                                setHoveringIcon2(hoverIconType);
                            }
                        }

                        boolean ret = false;

                        if (listener != null) {
                            ret = listener.onHover(view, event);

                            int buttonState = event.getButtonState();
                            // Compares the whole button state with BUTTON_SECONDARY, so down fires
                            // only for a change from 0 to exactly that value, and up only for the
                            // reverse; states with other bits set fire neither.
                            if (lastButtonState == 0 && buttonState == MotionEvent.BUTTON_SECONDARY) {
                                listener.onHoverButtonDown(view, event);
                            } else if (lastButtonState == MotionEvent.BUTTON_SECONDARY && buttonState == 0) {
                                listener.onHoverButtonUp(view, event);
                            }
                            lastButtonState = buttonState;

                        } else {
                            // Without a listener the event goes to the view's own hover handling,
                            // and its result is returned.
                            ret = view.onHoverEvent(event);
                        }

                        return ret;

                    }
                });
            }

        }
    }//attachHoverListener()

    /**
     * Returns -1 on a null drawable or any caught exception, which callers treat as no icon held;
     * the drawable is registered under the CUSTOM type (0).
     */
    private int addCustomHoveringIcon(Drawable drawable) {

        int iconId = HOVERING_SPENICON_UNDEFINED;

        if (drawable != null) {

            try {
                iconId = HoverIconManager.getInstance().addCustomIcon(HOVERING_SPENICON_CUSTOM, drawable);
            } catch (IllegalArgumentException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() IllegalArgumentException");
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() NotFoundException");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() ClassNotFoundException");
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() NoSuchMethodException");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() IllegalAccessException");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e("SPenEventLibrary", "setCustomHoveringIcon() InvocationTargetException");
                e.printStackTrace();
            }
        }

        return iconId;
    }//addCustomHoveringIcon()

    private boolean setHoveringIcon2(int hoverIconType) {

        boolean success = false;

        try {
            // Success is reported only if this call returns without one of the caught exceptions.
            HoverIconManager.getInstance().setHoveringIcon(hoverIconType);
            success = true;
        } catch (IllegalArgumentException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() IllegalArgumentException");
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() NotFoundException");
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() ClassNotFoundException");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() NoSuchMethodException");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() IllegalAccessException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("SPenEventLibrary", "setHoveringIcon() InvocationTargetException");
            e.printStackTrace();
        }

        return success;

    } // end of setHoveringIcon2

    /**
     * Starts as true and turns false only on a caught exception; an id of -1 is still passed to
     * removeCustomIcon after the reset.
     */
    private boolean removeCustomHoveringIcon2(int hoverIconId) {
        boolean success = true;

        try {
            // The default icon is set before removal, so the pointer is restored even when the
            // removal call fails.
            HoverIconManager.getInstance().setHoveringIcon(HOVERING_SPENICON_DEFAULT);
            HoverIconManager.getInstance().removeCustomIcon(hoverIconId);
        } catch (IllegalArgumentException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() IllegalArgumentException");
            e.printStackTrace();
            success = false;
        } catch (ClassNotFoundException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() ClassNotFoundException");
            e.printStackTrace();
            success = false;
        } catch (NoSuchMethodException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() NoSuchMethodException");
            e.printStackTrace();
            success = false;
        } catch (IllegalAccessException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() IllegalAccessException");
            e.printStackTrace();
            success = false;
        } catch (InvocationTargetException e) {
            Log.e("SPenEventLibrary", "removeCustomHoveringIcon() InvocationTargetException");
            e.printStackTrace();
            success = false;
        }

        return success;

    } // end of removeCustomHoveringIcon2()

    /**
     * Package-private and reused across registrations; null means no receiver is registered
     * through this instance.
     */
    SPenDetachmentReceiver detachmentReceiver = null;

    /**
     * Returns false for a null context or listener without registering; otherwise always true.
     */
    public boolean registerSPenDetachmentListener(Context context, SPenDetachmentListener listener) {
        if (context == null) {
            return false;
        } else if (listener == null) {
            return false;
        } else {

            // A second registration reuses the same receiver object, registering it again with a
            // fresh filter and replacing its listener.
            if (detachmentReceiver == null) {
                detachmentReceiver = new SPenDetachmentReceiver();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.pen.INSERT");

            // The pen service of the system sends it, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the exported flag is passed explicitly; older releases use the
                // two-argument overload.
                context.registerReceiver(detachmentReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(detachmentReceiver, filter);
            }

            // The listener is attached after registration, so an intent delivered in between
            // reaches a receiver without this listener.
            detachmentReceiver.setListener(listener);

            return true;
        }
    }

    public boolean unregisterSPenDetachmentListener(Context context) {
        if (context == null) {
            return false;
        } else {

            if (detachmentReceiver != null) {
                // Only the receiver held by this instance is unregistered; a context other than
                // the one used to register is not checked here.
                context.unregisterReceiver(detachmentReceiver);
            }

            // Cleared even when nothing was registered, so the next registerSPenDetachmentListener
            // creates a new receiver.
            detachmentReceiver = null;

            return true;
        }
    }

}//SPenEventLibrary
