/*
 * Forwards drawing-engine events to the canvas view's and setting view's listeners through a Guava
 * EventBus that has this manager registered as subscriber. A caller builds one of the inner event
 * objects and hands it to post. Because these are non-static inner classes, each needs an instance
 * of this manager to create. The bus calls the @Subscribe method whose parameter type matches the
 * event's class or a supertype, and that method uses instanceof to pick the listener call. Each
 * handler wraps its work in runOnUiThread2, which runs it at once on the main thread or queues it
 * on a view and blocks the poster for up to 500 ms. A few notifications bypass the bus and call
 * listeners on the caller's thread.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.text.Layout;
import android.view.View;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One manager serves one canvas view and one setting view at a time. Handlers choose their gate
 * view when the event is posted, but the queued task reads the fields again when it runs, so it
 * sees whatever view is set at that moment.
 */
class EventBusManager {

    /*
     * Ui Event bus manager.
     * Dispatches posted events to the canvas and setting view listeners on the UI thread.
     */

    EventBus eventBus;

    /**
     * Gate for most handlers: runOnUiThread2 receives this view, so while it is null those events
     * are dropped. The queued tasks then dereference it without further checks.
     */
    CanvasView canvasView;
    /**
     * Target for setting-related events. handleExpandEvent uses it as its gate view, while the
     * setting-change and preset handlers read it inside tasks gated by canvasView.
     */
    AbstractSettingView settingView;

    /**
     * Last preset index recorded by constructing a SelectedPresetItem, and used when a
     * SelectPresetItem carries -1. It starts at 0, so a -1 selection made before any recording
     * selects preset 0.
     */
    private int presetIndex = 0;

    public EventBusManager() {
        eventBus = new EventBus();
        eventBus.register(this);
    }

    /**
     * Guava's default EventBus dispatches on the calling thread. So post returns only after the
     * matching handler's task has run on the main thread, or after its 500 ms wait in
     * runOnUiThread2 has ended.
     */
    public void post(Object event) {
        eventBus.post(event);
    }

    /**
     * Replaces the view that most handlers use as gate and as target. A task already queued on the
     * main thread reads this field when it runs, so it uses the newer view.
     */
    public void setCanvasView(CanvasView canvasView) {
        this.canvasView = canvasView;
    }

    /**
     * Replaces the setting view. Tasks already queued read the new value when they run.
     */
    public void setSettingView(AbstractSettingView settingView) {
        this.settingView = settingView;
    }

    /**
     * Called directly rather than posted, so the listener runs on the caller's thread without the
     * 500 ms wait. Both the three-argument and four-argument overloads are invoked, in that order.
     * A listener that implements both receives two calls for one insertion.
     */
    public void onObjectInserted(ObjectInfo objectInfo, boolean byUndo, boolean byRedo, boolean withGroupStateChange) {
        if (canvasView != null && canvasView.objectListener != null) {
            canvasView.objectListener.onObjectInserted(objectInfo, byUndo, byRedo);
            canvasView.objectListener.onObjectInserted(objectInfo, byUndo, byRedo, withGroupStateChange);
        }
    }

    /**
     * Returns the object listener's answer for the stroke unchanged, and false when the canvas
     * view or its listener is missing. It runs synchronously on the caller's thread, unlike the
     * posted events.
     */
    public boolean onStrokeInserting(StrokeInfo strokeInfo) {
        if (canvasView != null && canvasView.objectListener != null) {
            return canvasView.objectListener.onStrokeInserting(strokeInfo);
        }
        return false;
    }

    /**
     * Sync Event handler.
     */
    @Subscribe
    public void handleObjectEvent(final ObjectEvent event) {
        // Receives every ObjectEvent subclass, and the instanceof chain picks the listener method.
        // Fields a subclass's constructor does not set keep their defaults. For example,
        // OnObjectClearAll leaves objectInfo null, but only its freeMemory is read.
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.objectListener != null) {
                    if (event instanceof OnObjectChanged) {
                        canvasView.objectListener.onObjectChanged(event.objectInfo, event.byUndo, event.byRedo);

                    } else if (event instanceof OnObjectSelected) {
                        canvasView.objectListener.onObjectSelected(event.objectInfo, event.selected);

                    } else if (event instanceof OnObjectDeleted) {
                        // Deletion, like insertion, reaches both listener overloads in sequence.
                        // Only the five-argument one also receives withGroupStateChange.
                        canvasView.objectListener.onObjectDeleted(event.objectInfo, event.byUndo, event.byRedo, event.freeMemory);
                        canvasView.objectListener.onObjectDeleted(event.objectInfo, event.byUndo, event.byRedo, event.withGroupStateChange, event.freeMemory);

                    } else if (event instanceof OnObjectClearAll) {
                        canvasView.objectListener.onObjectClearAll(event.freeMemory);
                    }
                }
            }
        });
    }

    /**
     * Passes the mode integer through unchanged. ModeChangedEvent's private field is readable here
     * because nested classes share private access with their enclosing class.
     */
    @Subscribe
    public void handleModeChangedEvent(final ModeChangedEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.modeChangedListener != null) {
                    canvasView.modeChangedListener.onModeChanged(event.mode);
                }
            }
        });
    }

    /**
     * OnMatrixChangeEnd carries no matrix, so only OnMatrixChanged and OnMatrixChangedByScrollbar
     * pass event.matrix on. The matrix is the same object reference the poster handed to the
     * event's constructor.
     */
    @Subscribe
    public void handleMatrixChangeEvent(final MatrixChangeEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.matrixChangeListener != null) {
                    if (event instanceof OnMatrixChanged) {
                        canvasView.matrixChangeListener.onMatrixChanged(event.matrix);

                    } else if (event instanceof OnMatrixChangeEnd) {
                        canvasView.matrixChangeListener.onMatrixChangeEnd();

                    } else if (event instanceof OnMatrixChangedByScrollbar) {
                        canvasView.matrixChangeListener.onMatrixChangedByScrollbar(event.matrix);
                    }
                }
            }
        });
    }

    /**
     * The history listener is held by the canvas view's modeContext rather than by the canvas view
     * itself. The undoable and redoable flags are passed through exactly as given to
     * HistoryChangeEvent.
     */
    @Subscribe
    public void handleHistoryChangeEvent(final HistoryChangeEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.modeContext.mHistoryChangeListener != null) {
                    canvasView.modeContext.mHistoryChangeListener.onHistoryChanged(event.undoable, event.redoable);
                }
            }
        });
    }

    /**
     * Not a bus handler: it runs synchronously on the caller's thread and reads canvasView with no
     * null check, so setCanvasView must come first. Both finish listeners are notified,
     * initializeFinishListener before onInitializeFinishListener.
     */
    public void initializeFinishEvent() {
        if (canvasView.initializeFinishListener != null) {
            canvasView.initializeFinishListener.onFinish();
        }
        if (canvasView.onInitializeFinishListener != null) {
            canvasView.onInitializeFinishListener.onFinish();
        }

    }

    /**
     * Forwards the color stored in DropperColorChangeEvent, unchanged, to the dropper listener.
     */
    @Subscribe
    public void handleDropperColorChangeEvent(final DropperColorChangeEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.dropperColorChangeListener != null) {
                    canvasView.dropperColorChangeListener.onDropperColorChanged(event.color);
                }
            }
        });
    }

    /**
     * Each long press calls both onLongPress overloads, first with the float coordinates and then
     * without arguments.
     */
    @Subscribe
    public void handleLongPressEvent(final LongPressEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.longPressListener != null) {
                    canvasView.longPressListener.onLongPress(event.x, event.y);
                    canvasView.longPressListener.onLongPress();
                }
            }
        });
    }

    /**
     * Each show event notifies the optional listener and then records a setting view type number
     * on the canvas, even when no listener is set. The numbers are text 3, pen 1, eraser 2 and
     * filling 4. The visible flag goes only to the listener, so the type is recorded for hiding as
     * well as showing.
     */
    @Subscribe
    public void handleSettingViewShowEvent(final SettingViewShowEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof OnTextSettingViewShow) {
                    if (canvasView.settingViewShowListener != null) {
                        canvasView.settingViewShowListener.onTextSettingViewShow(event.visible);
                    }
                    canvasView.setSettingViewType(3);

                } else if (event instanceof OnPenSettingViewShow) {
                    if (canvasView.settingViewShowListener != null) {
                        canvasView.settingViewShowListener.onPenSettingViewShow(event.visible);
                    }
                    canvasView.setSettingViewType(1);

                } else if (event instanceof OnEraserSettingViewShow) {
                    if (canvasView.settingViewShowListener != null) {
                        canvasView.settingViewShowListener.onEraserSettingViewShow(event.visible);
                    }
                    canvasView.setSettingViewType(2);

                } else if (event instanceof OnFillingSettingViewShow) {
                    if (canvasView.settingViewShowListener != null) {
                        canvasView.settingViewShowListener.onFillingSettingViewShow(event.visible);
                    }
                    canvasView.setSettingViewType(4);
                }
            }
        });
    }

    /**
     * Separate from handleOutOfMemory: this path only notifies the application's listener and
     * releases nothing itself.
     */
    @Subscribe
    public void handleOutOfMemoryEvent(final OutOfMemoryEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (canvasView.outOfMemoryListener != null) {
                    canvasView.outOfMemoryListener.onOutOfMemory();
                }
            }
        });
    }

    /**
     * Gated by canvasView, but the task reads settingView, so both must be set before these events
     * are posted. The change observer is reached only when settingListener is non-null, and only
     * for clear-all and the pen and eraser events. Text, filling, cursive, sustenance, dummy,
     * modulation and beautify changes go to settingListener alone.
     */
    @Subscribe
    public void handleSettingChangedEvent(final SettingChangedEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (settingView.settingListener != null) {
                    // Each subclass fills one of value, font, alignment or deleteAllCompleted.
                    // Every branch reads only the field its own constructor set.
                    if (event instanceof OnClearAll) {
                        settingView.settingListener.onClearAll(event.deleteAllCompleted);
                        if (settingView.changeObserver != null) {
                            settingView.changeObserver.onClearAll();
                        }
                    } else if (event instanceof OnPenTypeChanged) {
                        settingView.settingListener.onPenTypeChanged(event.value);
                        if (settingView.changeObserver != null) {
                            settingView.changeObserver.onPenTypeChanged(event.value);
                        }
                    } else if (event instanceof OnPenColorChanged) {
                        settingView.settingListener.onPenColorChanged(event.value);
                        if (settingView.changeObserver != null) {
                            // The observer's method for pen color is onColorChanged, while the
                            // listener's is onPenColorChanged; both receive the same value.
                            settingView.changeObserver.onColorChanged(event.value);
                        }
                    } else if (event instanceof OnPenWidthChanged) {
                        settingView.settingListener.onPenWidthChanged(event.value);
                        if (settingView.changeObserver != null) {
                            settingView.changeObserver.onPenWidthChanged(event.value);
                        }
                    } else if (event instanceof OnPenAlphaChanged) {
                        settingView.settingListener.onPenAlphaChanged(event.value);
                        if (settingView.changeObserver != null) {
                            settingView.changeObserver.onPenAlphaChanged(event.value);
                        }
                    } else if (event instanceof OnEraserWidthChanged) {
                        settingView.settingListener.onEraserWidthChanged(event.value);
                        if (settingView.changeObserver != null) {
                            settingView.changeObserver.onEraserWidthChanged(event.value);
                        }
                    } else if (event instanceof OnTextTypeChanged) {
                        settingView.settingListener.onTextTypeChanged(event.value);

                    } else if (event instanceof OnTextColorChanged) {
                        settingView.settingListener.onTextColorChanged(event.value);

                    } else if (event instanceof OnTextSizeChanged) {
                        settingView.settingListener.onTextSizeChanged(event.value);

                    } else if (event instanceof OnTextFontChanged) {
                        settingView.settingListener.onTextFontChanged(event.font);

                    } else if (event instanceof OnTextAlignmentChanged) {
                        settingView.settingListener.onTextAlignmentChanged(event.alignment);

                    } else if (event instanceof OnFillingColorChanged) {
                        settingView.settingListener.onFillingColorChanged(event.value);

                    } else if (event instanceof OnCursiveChanged) {
                        settingView.settingListener.onCursiveChanged(event.value);

                    } else if (event instanceof OnSustenanceChanged) {
                        settingView.settingListener.onSustenanceChanged(event.value);

                    } else if (event instanceof OnDummyChanged) {
                        settingView.settingListener.onDummyChanged(event.value);

                    } else if (event instanceof OnModulationChanged) {
                        settingView.settingListener.onModulationChanged(event.value);
                    } else if (event instanceof OnBeautifyStyleChanged) {
                        settingView.settingListener.onBeautifyStyleChanged(event.value);
                    } else if (event instanceof OnBeautifyFillStyleChanged) {
                        settingView.settingListener.OnBeautifyFillStyleChanged(event.value);
                    }
                }
            }
        });
    }

    /**
     * Applies settings pushed from a setting panel directly to the canvas rather than to
     * listeners. Pen events carry their first constructor argument in type and the amount in
     * value; for example, OnPenWidthChangedByPSI(2, 15) leads to updateStrokeWidth(2, 15). Alpha
     * changes go through updateStrokeColorFromPen, and the beautify events use their own dedicated
     * fields.
     */
    @Subscribe
    public void handleSettingInfoChangedEvent(final SettingInfoChangedEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                // This event stores its single argument in type, not value, so setPenMode2 must
                // read event.type.
                if (event instanceof OnPenTypeChangedByPSI) {
                    canvasView.setPenMode2(event.type);
                } else if (event instanceof OnPenColorChangedByPSI) {
                    canvasView.updateStrokeColor(event.type, event.value);
                } else if (event instanceof OnPenWidthChangedByPSI) {
                    canvasView.updateStrokeWidth(event.type, event.value);
                } else if (event instanceof OnPenAlphaChangedByPSI) {
                    canvasView.updateStrokeColorFromPen(event.type, event.value);
                } else if (event instanceof OnEraserWidthChangedByPSI) {
                    // Eraser, filling and text events carry no type; only value, font or alignment
                    // is set.
                    canvasView.updateEraserWidth(event.value);
                } else if (event instanceof OnFillingColorChangedByFSI) {
                    canvasView.updateFillingColor(event.value);
                } else if (event instanceof OnTextTypeChangedByTSI) {
                    canvasView.updateTextType(event.value);
                } else if (event instanceof OnTextColorChangedByTSI) {
                    canvasView.applyTextColor(event.value);
                } else if (event instanceof OnTextSizeChangedByTSI) {
                    canvasView.applyTextSize(event.value);
                } else if (event instanceof OnTextFontChangedByTSI) {
                    canvasView.applyTextFont(event.font);
                } else if (event instanceof OnTextAlignmentChangedByTSI) {
                    canvasView.setTextAlignment(event.alignment);
                } else if (event instanceof OnBeautifyStyleIdChangedByPSI) {
                    canvasView.applyBeautifyId(event.styleId);
                } else if (event instanceof OnBeautifyEffectParamsChangedByPSI) {
                    canvasView.applyLineFillStyle(event.fillStyle, event.slantValue);
                } else if (event instanceof OnBeautifyStyleParamChangedByPSI) {
                    canvasView.applyStyleParams(event.paramIndex, event.paramValue);
                }
            }
        });
    }

    /**
     * Routes a color to the setting view's pen, text or fill update according to viewType
     * (PEN_VIEW 0, TEXT_VIEW 1, FILL_VIEW 2); any other viewType is ignored. Picker events pass
     * point coordinates and the enter flag, while select events pass an index instead. Nothing
     * happens when settingView is null.
     */
    @Subscribe
    public void handleColorChangedEvent(final ColorChangedEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (settingView != null) {
                    if (event instanceof PickerColorChangedEvent) {
                        if (event.viewType == ColorChangedEvent.PEN_VIEW) {
                            // Picker events need a non-null point, because its x and y are read
                            // here on the main thread. They are read when the task runs, not when
                            // the event was built.
                            settingView.updatePenColor(event.color, event.point.x, event.point.y, event.isPressedEnter);
                        } else if (event.viewType == ColorChangedEvent.TEXT_VIEW) {
                            settingView.updateTextColor(event.color, event.point.x, event.point.y, event.isPressedEnter);
                        } else if (event.viewType == ColorChangedEvent.FILL_VIEW) {
                            settingView.updateFillColor(event.color, event.point.x, event.point.y, event.isPressedEnter);
                        }
                    } else if (event instanceof SelectColorChangedEvent) {
                        if (event.viewType == ColorChangedEvent.PEN_VIEW) {
                            // Select events leave point null, so they must go through the index
                            // overloads and never the coordinate ones.
                            settingView.updatePenColor(event.color, event.index);
                        } else if (event.viewType == ColorChangedEvent.TEXT_VIEW) {
                            settingView.updateTextColor(event.color, event.index);
                        } else if (event.viewType == ColorChangedEvent.FILL_VIEW) {
                            settingView.updateFillColor(event.color, event.index);
                        }
                    }
                }
            }
        });
    }

    /**
     * OnChangeScale hands its matrix to setMatrix, InvalidateCanvasView only requests a redraw,
     * and OnScaleEdged forwards an edge direction with a delta.
     */
    @Subscribe
    public void handleScaleEvent(final ScaleEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof OnChangeScale) {
                    canvasView.setMatrix(event.matrix);
                } else if (event instanceof InvalidateCanvasView) {
                    canvasView.invalidate();
                } else if (event instanceof OnScaleEdged) {
                    // direction and delta are declared on OnScaleEdged rather than on ScaleEvent,
                    // so the casts are needed to read them.
                    canvasView.scaleEdged(((OnScaleEdged) event).direction, ((OnScaleEdged) event).delta);
                }
            }
        });
    }

    /**
     * NotifyDataChanged and DeletePresetItem use the event's own index. SelectPresetItem falls
     * back to the stored presetIndex when it carries -1. SelectedPresetItem matches no branch, so
     * posting it does nothing here; its effect happens in its constructor.
     */
    @Subscribe
    public void handlePresetEvent(final PresetEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof NotifyDataChanged) {
                    settingView.notifyPresetDataChanged(event.presetIndex);
                } else if (event instanceof SelectPresetItem) {
                    // Example: constructing SelectedPresetItem(4) sets the manager's presetIndex
                    // to 4. A later SelectPresetItem(-1) then calls selectPreset(4) without
                    // notifying presetSelectListener. By contrast, SelectPresetItem(2) selects
                    // preset 2 and reports the click with index 2.
                    if (event.presetIndex == -1) {
                        settingView.selectPreset(presetIndex);
                    } else {
                        settingView.selectPreset(event.presetIndex);
                        if (settingView.presetSelectListener != null) {
                            settingView.presetSelectListener.onSelectBtnClick(event.presetIndex);
                        }
                    }
                } else if (event instanceof DeletePresetItem) {
                    // With custom deletion on, the index is only reported to presetSelectListener
                    // and deletePreset is not called. If that listener is null, the request has no
                    // effect.
                    if (settingView.getCustomDeletePreset()) {
                        if (settingView.presetSelectListener != null) {
                            settingView.presetSelectListener.onDeleteBtnClick(event.presetIndex);
                        }
                    } else {
                        settingView.deletePreset(event.presetIndex);
                    }
                }
            }
        });
    }

    /*
     * Runs the task directly on the main thread; otherwise posts it to the view
     * and waits up to 500 ms for it to finish.
     */
    protected void runOnUiThread2(View view, final Runnable task) {

        // A null view drops the task silently. This is how handlers skip events before
        // setCanvasView or setSettingView has been called.
        if (view != null) {
            // On the main thread the task runs inline. Posting and waiting here would block the
            // very thread that has to run the task, so every wait would end by timeout.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                task.run();

            } else {
                // Starts with zero permits, so the caller blocks until the posted task releases
                // one.
                final Semaphore semaphore = new Semaphore(0);

                view.post(new Runnable() {
                    @Override
                    public void run() {
                        task.run();
                        // Released only after the task finishes, so the caller resumes once the
                        // listener calls are done. If the task throws, this line is skipped and
                        // the caller waits out the full timeout.
                        semaphore.release();
                    }
                });

                try {
                    // The boolean result is not checked. After 500 ms the caller continues even if
                    // the main thread has not run the task yet, and the task still runs later. So
                    // ordering between poster and listener holds only within that window.
                    semaphore.tryAcquire(500, TimeUnit.MILLISECONDS);

                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and is only logged; the posted task still
                    // runs on the main thread.
                    Log2.error("EventBusManager runOnUiThread(View, final Runnable) InterruptedException");
                }
            }
        }
    }
    /**
     * Uses settingView as its gate instead of canvasView. This event is therefore dropped while no
     * setting view is set, whatever canvasView holds.
     */
    @Subscribe
    public void handleExpandEvent(final ExpandEvent event) {
        runOnUiThread2(settingView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof onPenSettingViewExpanded) {
                    if (settingView.expandListener != null) {
                        settingView.expandListener.onPenSettingViewExpanded(event.expanded);
                    }
                }
            }
        });
    }

    /**
     * Only onVideoObjectPlay is handled; its objectInfo goes to the video listener when one is
     * set.
     */
    @Subscribe
    public void handleVideoEvent(final VideoEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof onVideoObjectPlay) {
                    if (canvasView.videoObjectListener != null) {
                        canvasView.videoObjectListener.onVideoObjectPlay(event.objectInfo);
                    }
                }
            }
        });
    }

    /**
     * Forwards the dropperMode flag to the dropper-mode listener, if present.
     */
    @Subscribe
    public void handledropperModeEnabledEvent(final dropperModeEnabledEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof onDropperModeEnabled) {
                    if (canvasView.dropperModeListener != null) {
                        canvasView.dropperModeListener.onDropperModeEnabled(event.dropperMode);
                    }
                }
            }
        });
    }

    /**
     * Passes both objects of the depth change in constructor order, primary first and then ahead.
     */
    @Subscribe
    public void handleObjectDepthChange(final objectDepthChangeEvent event){
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if(event instanceof OnObjectDepthChange){
                    if(canvasView.depthChangeListener != null){
                        canvasView.depthChangeListener.onObjectDepthChanged(event.primaryObject, event.aheadObject);
                    }
                }
            }
        });
    }

    /**
     * Unlike handleOutOfMemoryEvent, this asks the canvas to release memory and notifies no
     * listener. OnOutOfMemory and OutOfMemoryEvent are unrelated classes, so each reaches only its
     * own handler.
     */
    @Subscribe
    public void handleOutOfMemory(final OnOutOfMemory event){
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                canvasView.releaseMemory();
            }
        });
    }

    /**
     * Forwards the portrait flag of OnOrientationChanged to the orientation listener.
     */
    @Subscribe
    public void handleOrientationChangedEvent(final OrientationChangedEvent event) {
        runOnUiThread2(canvasView, new Runnable() {
            @Override
            public void run() {
                if (event instanceof OnOrientationChanged) {
                    if (canvasView.onOrientationChangedListener != null) {
                        canvasView.onOrientationChangedListener.onOrientationChanged(event.portrait);
                    }
                }
            }
        });
    }

    /** Event classes **/
    /*
     * SettingChangedEvent
     */
    public abstract class SettingChangedEvent {
        /**
         * Shared payload for all setting-change events. Each subclass constructor fills just one
         * of these four fields, and the rest keep their default values.
         */
        protected int value;
        protected String font;
        protected Layout.Alignment alignment;
        protected boolean deleteAllCompleted;
    }

    /**
     * Union of the payload fields for canvas-bound setting events. handleSettingInfoChangedEvent
     * reads only the fields the matched subclass sets.
     */
    public abstract class SettingInfoChangedEvent {
        public static final int CANVAS_VIEW = 0;
        public static final int SETTING_VIEW = 1;
        protected int type;
        protected int value;
        protected String font;
        protected Layout.Alignment alignment;
        protected int styleId;
        protected int fillStyle;
        protected int slantValue;
        protected int paramIndex;
        protected int paramValue;
    }

    /*
     * ColorChangedEvent
     */
    public abstract class ColorChangedEvent {
        /**
         * The viewType values that handleColorChangedEvent compares to choose the pen, text or
         * fill update.
         */
        public static final int PEN_VIEW = 0;
        public static final int TEXT_VIEW = 1;
        public static final int FILL_VIEW = 2;
        protected int viewType;
        protected int color;
        protected Point point;
        protected int index;
        protected boolean isPressedEnter;
    }

    /*
     * ScaleEvent
     */
    public abstract class ScaleEvent {
        /**
         * Set only by OnChangeScale; it stays null for InvalidateCanvasView and OnScaleEdged.
         */
        protected Matrix matrix;
    }

    /*
     * ObjectEvent
     */
    public abstract class ObjectEvent {
        /**
         * Not every field applies to every subclass: selected is set only by OnObjectSelected, and
         * freeMemory only by the deletion and clear-all events.
         */
        protected ObjectInfo objectInfo;
        protected boolean byUndo;
        protected boolean byRedo;
        protected boolean selected;
        protected boolean freeMemory;
        protected boolean withGroupStateChange;
    }

    /*
     * MatrixChangeEvent
     */
    public abstract class MatrixChangeEvent {
        /**
         * Stays null for OnMatrixChangeEnd, which is why its handler branch passes no matrix.
         */
        protected Matrix matrix;
    }

    /*
     * onPenSettingViewExpanded Event
     */
    public abstract class ExpandEvent {
        /**
         * Set by onPenSettingViewExpanded and handed to expandListener.
         */
        protected boolean expanded;
    }

    /*
     * VideoEvent
     */
    public abstract class VideoEvent {
        /**
         * Set by onVideoObjectPlay, and handed as the object to play to the video listener.
         */
        protected ObjectInfo objectInfo;
    }

    /*
     * SettingChangedEvent class
     */
    public class OnPenTypeChanged extends SettingChangedEvent {
        public OnPenTypeChanged(int type) {
            this.value = type;
        }
    }

    public class OnPenColorChanged extends SettingChangedEvent {
        public OnPenColorChanged(int color) {
            this.value = color;
        }
    }

    public class OnPenWidthChanged extends SettingChangedEvent {
        public OnPenWidthChanged(int width) {
            this.value = width;
        }
    }

    public class OnPenAlphaChanged extends SettingChangedEvent {
        public OnPenAlphaChanged(int alpha) {
            this.value = alpha;
        }
    }

    public class OnEraserWidthChanged extends SettingChangedEvent {
        public OnEraserWidthChanged(int width) {
            this.value = width;
        }
    }

    public class OnTextTypeChanged extends SettingChangedEvent {
        public OnTextTypeChanged(int type) {
            this.value = type;
        }
    }

    public class OnTextColorChanged extends SettingChangedEvent {
        public OnTextColorChanged(int color) {
            this.value = color;
        }
    }

    public class OnTextSizeChanged extends SettingChangedEvent {
        public OnTextSizeChanged(int size) {
            this.value = size;
        }
    }

    public class OnTextFontChanged extends SettingChangedEvent {
        public OnTextFontChanged(String font) {
            this.font = font;
        }
    }

    public class OnTextAlignmentChanged extends SettingChangedEvent {
        public OnTextAlignmentChanged(Layout.Alignment alignment) {
            this.alignment = alignment;
        }
    }

    public class OnFillingColorChanged extends SettingChangedEvent {
        public OnFillingColorChanged(int color) {
            this.value = color;
        }
    }

    public class OnCursiveChanged extends SettingChangedEvent {
        public OnCursiveChanged(int cursive) {
            this.value = cursive;
        }
    }

    public class OnSustenanceChanged extends SettingChangedEvent {
        public OnSustenanceChanged(int sustenance) {
            this.value = sustenance;
        }
    }

    public class OnDummyChanged extends SettingChangedEvent {
        public OnDummyChanged(int dummy) {
            this.value = dummy;
        }
    }

    public class OnModulationChanged extends SettingChangedEvent {
        public OnModulationChanged(int modulation) {
            this.value = modulation;
        }
    }

    public class OnBeautifyStyleChanged extends SettingChangedEvent {
        public OnBeautifyStyleChanged(int styleId) {
            this.value = styleId;
        }
    }

    /**
     * The fill style travels in value, the same field the other setting events use. The listener's
     * OnBeautifyFillStyleChanged receives it from there.
     */
    public class OnBeautifyFillStyleChanged extends SettingChangedEvent {
        public OnBeautifyFillStyleChanged(int fillStyle) {
            this.value = fillStyle;
        }
    }

    public class OnClearAll extends SettingChangedEvent {
        /**
         * Sets only deleteAllCompleted; value stays 0 and is not read for clear-all.
         */
        public OnClearAll(boolean bDeleteAllCompleted) {
            this.deleteAllCompleted = bDeleteAllCompleted;
        }
    }

    /*
     * SettingInfoChangedEvent class
     */
    public class OnPenTypeChangedByPSI extends SettingInfoChangedEvent {
        /**
         * Stores its argument in type, the field setPenMode2 receives in the handler.
         */
        public OnPenTypeChangedByPSI(int type) {
            this.type = type;
        }
    }

    public class OnPenColorChangedByPSI extends SettingInfoChangedEvent {
        /**
         * Pen color, width and alpha events store the pen type and the amount separately, and both
         * reach the canvas update call.
         */
        public OnPenColorChangedByPSI(int type, int color) {
            this.type = type;
            this.value = color;
        }
    }

    public class OnPenWidthChangedByPSI extends SettingInfoChangedEvent {
        public OnPenWidthChangedByPSI(int type, int width) {
            this.type = type;
            this.value = width;
        }
    }

    public class OnPenAlphaChangedByPSI extends SettingInfoChangedEvent {
        public OnPenAlphaChangedByPSI(int type, int alpha) {
            this.type = type;
            this.value = alpha;
        }
    }

    public class OnEraserWidthChangedByPSI extends SettingInfoChangedEvent {
        /**
         * Carries no pen type, so updateEraserWidth receives only the width.
         */
        public OnEraserWidthChangedByPSI(int width) {
            this.value = width;
        }
    }

    public class OnFillingColorChangedByFSI extends SettingInfoChangedEvent {
        public OnFillingColorChangedByFSI(int color) {
            this.value = color;
        }
    }

    public class OnTextTypeChangedByTSI extends SettingInfoChangedEvent {
        public OnTextTypeChangedByTSI(int type) {
            this.value = type;
        }
    }

    public class OnTextColorChangedByTSI extends SettingInfoChangedEvent {
        public OnTextColorChangedByTSI(int color) {
            this.value = color;
        }
    }

    public class OnTextSizeChangedByTSI extends SettingInfoChangedEvent {
        public OnTextSizeChangedByTSI(int size) {
            this.value = size;
        }
    }

    public class OnTextFontChangedByTSI extends SettingInfoChangedEvent {
        public OnTextFontChangedByTSI(String font) {
            this.font = font;
        }
    }

    public class OnTextAlignmentChangedByTSI extends SettingInfoChangedEvent {
        public OnTextAlignmentChangedByTSI(Layout.Alignment alignment) {
            this.alignment = alignment;
        }
    }
    /*
     * Shape SettingInfoEvent
     */
    public class OnBeautifyStyleIdChangedByPSI extends SettingInfoChangedEvent {
        /**
         * Uses styleId rather than value; applyBeautifyId reads that field.
         */
        public OnBeautifyStyleIdChangedByPSI(int styleId) {
            this.styleId = styleId;
        }
    }

    public class OnBeautifyEffectParamsChangedByPSI extends SettingInfoChangedEvent {
        /**
         * Both values travel together to applyLineFillStyle in this order: fill style first, then
         * slant.
         */
        public OnBeautifyEffectParamsChangedByPSI(int fillStyle, int slantValue) {
            this.fillStyle = fillStyle;
            this.slantValue = slantValue;
        }
    }

    public class OnBeautifyStyleParamChangedByPSI extends SettingInfoChangedEvent {
        /**
         * The index and value are passed together to applyStyleParams.
         */
        public OnBeautifyStyleParamChangedByPSI(int paramIndex, int paramValue) {
            this.paramIndex = paramIndex;
            this.paramValue = paramValue;
        }
    }
    /*
     * ColorChangedEvent class
     */
    public class PickerColorChangedEvent extends ColorChangedEvent {
        /**
         * The point is stored by reference and its coordinates are read only when the handler task
         * runs. That can be after post has returned if the 500 ms wait ran out.
         */
        public PickerColorChangedEvent(int viewType, int color, Point point,boolean isPressedEnter) {
            this.viewType = viewType;
            this.color = color;
            this.point = point;
            this.isPressedEnter = isPressedEnter;
        }
    }

    public class SelectColorChangedEvent extends ColorChangedEvent {
        /**
         * Leaves point null and isPressedEnter false; only the index is read for select events.
         */
        public SelectColorChangedEvent(int viewType, int color, int index) {
            this.viewType = viewType;
            this.color = color;
            this.index = index;
        }
    }

    /*
     * DropperColorEvent class
     */
    public class DropperColorChangeEvent {
        /**
         * Private, yet readable by handleDropperColorChangeEvent through Java's nested-class
         * access.
         */
        private int color;

        public DropperColorChangeEvent(int color) {
            this.color = color;
        }
    }

    /*
     * ModeChangedEvent class
     */
    public class ModeChangedEvent {
        /**
         * The mode integer passed unchanged to onModeChanged.
         */
        private int mode;

        public ModeChangedEvent(int mode) {
            this.mode = mode;
        }
    }

    public class onPenSettingViewExpanded extends ExpandEvent {
        public onPenSettingViewExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /*
     * ScaleEvent class
     */
    public class InvalidateCanvasView extends ScaleEvent {
        /**
         * Carries no data; handleScaleEvent answers it only with invalidate().
         */
        public InvalidateCanvasView() {
        }
    }

    public class OnChangeScale extends ScaleEvent {
        public OnChangeScale(Matrix matrix) {
            this.matrix = matrix;
        }
    }

    public class OnScaleEdged extends ScaleEvent {
        /**
         * Declared here rather than on ScaleEvent, which is why handleScaleEvent casts to this
         * type.
         */
        protected int direction;
        protected float delta;

        public OnScaleEdged(int direction, float delta) {
            this.direction = direction;
            this.delta = delta;
        }
    }

    /*
     * PresetEvent class
     */
    public abstract class PresetEvent {
        /**
         * Index supplied by the poster. SelectPresetItem treats -1 as a request for the stored
         * index.
         */
        protected int presetIndex;
    }

    public class NotifyDataChanged extends PresetEvent {
        public NotifyDataChanged(int presetIndex) {
            this.presetIndex = presetIndex;
        }
    }

    public class SelectPresetItem extends PresetEvent {
        public SelectPresetItem(int presetIndex) {
            this.presetIndex = presetIndex;
        }
    }

    public class SelectedPresetItem extends PresetEvent {
        public SelectedPresetItem(int presetIndex) {
            // Writes the manager's presetIndex rather than its own field. The index is therefore
            // recorded as soon as the object is constructed, whether or not it is posted, and the
            // event's own presetIndex stays 0.
            EventBusManager.this.presetIndex = presetIndex;
        }
    }

    public class DeletePresetItem extends PresetEvent {
        public DeletePresetItem(int presetIndex) {
            this.presetIndex = presetIndex;
        }
    }

    /*
     * ObjectEvent class
     */
    public class OnObjectChanged extends ObjectEvent {
        public OnObjectChanged(ObjectInfo objectInfo, boolean byUndo, boolean byRedo) {
            this.objectInfo = objectInfo;
            this.byUndo = byUndo;
            this.byRedo = byRedo;
        }
    }

    public class OnObjectSelected extends ObjectEvent {
        public OnObjectSelected(ObjectInfo objectInfo, boolean selected) {
            this.objectInfo = objectInfo;
            this.selected = selected;
        }
    }

    public class OnObjectDeleted extends ObjectEvent {
        /**
         * The constructor's argument order differs from the field order in the five-argument
         * listener call: withGroupStateChange comes before freeMemory in both.
         */
        public OnObjectDeleted(ObjectInfo objectInfo, boolean byUndo, boolean byRedo, boolean withGroupStateChange, boolean freeMemory) {
            this.objectInfo = objectInfo;
            this.byUndo = byUndo;
            this.byRedo = byRedo;
            this.freeMemory = freeMemory;
            this.withGroupStateChange = withGroupStateChange;
        }
    }

    public class OnObjectClearAll extends ObjectEvent {
        public OnObjectClearAll(boolean freeMemory) {
            this.freeMemory = freeMemory;
        }
    }

    /*
     * matrixEvent class
     */
    public class OnMatrixChanged extends MatrixChangeEvent {
        public OnMatrixChanged(Matrix matrix) {
            this.matrix = matrix;
        }
    }

    public class OnMatrixChangedByScrollbar extends MatrixChangeEvent {
        public OnMatrixChangedByScrollbar(Matrix matrix) {
            this.matrix = matrix;
        }
    }

    public class OnMatrixChangeEnd extends MatrixChangeEvent {
        /**
         * No matrix is set; the listener's onMatrixChangeEnd takes no arguments.
         */
        public OnMatrixChangeEnd() {
        }
    }
    /*
     * HistoryChangeEvent class
     */
    public class HistoryChangeEvent {
        private boolean undoable;
        private boolean redoable;

        /**
         * Both flags are read directly by handleHistoryChangeEvent through nested-class access.
         */
        public HistoryChangeEvent(boolean undoable, boolean redoable) {
            this.undoable = undoable;
            this.redoable = redoable;
        }
    }

    /*
     * LongPressEvent class
     */
    public class LongPressEvent {
        private float x;
        private float y;

        /**
         * The float coordinates are passed unchanged to onLongPress(x, y).
         */
        public LongPressEvent(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /*
     * VideoEvent class
     */
    public class onVideoObjectPlay extends VideoEvent {
        public onVideoObjectPlay(ObjectInfo objectInfo) {
            this.objectInfo = objectInfo;
        }
    }
    /*
     * SettingViewShowEvent class
     */
    public abstract class SettingViewShowEvent {
        /**
         * Passed to the settingViewShowListener only. The setting view type on the canvas is
         * recorded regardless of this flag.
         */
        protected boolean visible;
    }

    public class OnPenSettingViewShow extends SettingViewShowEvent {
        public OnPenSettingViewShow(boolean visible) {
            this.visible = visible;
        }
    }

    public class OnTextSettingViewShow extends SettingViewShowEvent {
        public OnTextSettingViewShow(boolean visible) {
            this.visible = visible;
        }
    }

    public class OnEraserSettingViewShow extends SettingViewShowEvent {
        public OnEraserSettingViewShow(boolean visible) {
            this.visible = visible;
        }
    }

    public class OnFillingSettingViewShow extends SettingViewShowEvent {
        public OnFillingSettingViewShow(boolean visible) {
            this.visible = visible;
        }
    }

    /*
     * dropperModeEnabled class
     */
    public abstract class dropperModeEnabledEvent {
        /**
         * Carried by onDropperModeEnabled, the only subclass handleDropperModeEnabledEvent acts
         * on.
         */
        protected boolean dropperMode;
    }

    // dropper mode enable event
    public class onDropperModeEnabled extends dropperModeEnabledEvent {
        public onDropperModeEnabled(boolean dropperMode) {
            this.dropperMode = dropperMode;
        }
    }

    // Object Depth Change
    public abstract class objectDepthChangeEvent {

        /**
         * Package-private, unlike the other payloads, and read as primaryObject and aheadObject in
         * handleObjectDepthChange.
         */
        ObjectInfo primaryObject;
        ObjectInfo aheadObject;
    }

    /*
     * OrientationChangedEvent class
     */
    public abstract class OrientationChangedEvent {
        /**
         * True or false as given by the poster; the orientation listener receives it unchanged.
         */
        protected boolean portrait;
    }

    public class OnOrientationChanged extends OrientationChangedEvent {
        public OnOrientationChanged(boolean portrait) {
            this.portrait = portrait;
        }
    }

    // object Depth Change
    public class OnObjectDepthChange extends objectDepthChangeEvent {

        /**
         * Stores both objects; neither is checked for null here, and both are forwarded as they
         * are.
         */
        public OnObjectDepthChange(ObjectInfo primaryObject, ObjectInfo aheadObject) {
            this.primaryObject = primaryObject;
            this.aheadObject = aheadObject;
        }
    }

    /**
     * Empty marker handled by handleOutOfMemory, which calls releaseMemory on the canvas.
     */
    public class OnOutOfMemory {
    }

    /**
     * Empty marker handled by handleOutOfMemoryEvent, which only notifies outOfMemoryListener.
     */
    public class OutOfMemoryEvent {
    }
}
