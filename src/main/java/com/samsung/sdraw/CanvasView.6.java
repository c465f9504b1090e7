package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import java.util.ArrayList;

/**
 * Drawing surface that hands touches to modeContext and hosts a text editor. Text styling goes to
 * the editor's spans while it is shown, else to the single selected TextSprite in mode 3.
 */
public class CanvasView extends View implements TextBoxHost, TextBoxCallbacks {
    ModeContext modeContext;
    private int memoryReserve;
    private int eraserMask;
    private CursorEditText textEditor;
    private float savedStrokeWidth;
    CanvasHelper canvasHelper;
    
    private SettingView settingView;
    private float maxTextHeight;
    private Editable editableText;
    private boolean textSettingsCopied = false;
    
    private TextSettingInfo textSettingInfo;
    TextSettingInfo textSettingInfo2;
    int previousMode = 1;

    boolean dropperActive = false;

	private boolean isInitialized2 = false;

	InitializeFinishListener initializeFinishListener;
	 
	private Context context;
	 
	private boolean isHoverEnabled = false;
	private boolean attachPending = false;
	private boolean drawable=true;
	private int activePointerId = -1;
	private float density = 1.0F;

	private enum Edge {
		NONE,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}
	
	/**
	 * Replays an outside touch as a MotionEvent. metaState 0, 1 and 2 select no meta,
	 * memoryReserve or eraserMask; any other value sends no meta. Only modes 1, 2 and 7 take
	 * events; the rest are dropped.
	 */
	public void addTouchEvent(int action, float x, float y, float pressure, int metaState, long downTime, long eventTime){
		if (modeContext.mStage == null) {
			return;
		}
		PointF mapped =  new PointF(x,y);
		mapped = modeContext.mStage.mapFromScene(mapped);
		
		int meta = 0;
		if (metaState == 0) {
			meta = 0;
		} else if (metaState == 1) {
			meta = memoryReserve;
		} else if (metaState == 2) {
			meta = eraserMask;
		}
		
		int mode = modeContext.getMode();
		if (mode == 1 || mode == 2) {
			// Drawing modes get scene-mapped coordinates and the real pressure.
			MotionEvent engineEvent = MotionEvent.obtain(downTime, eventTime, action, mapped.x, mapped.y, pressure, 1.0f, meta, 0, 0, 0, 0);
			handleTouchEvent(engineEvent); 
			engineEvent.recycle();
		} else if (mode == 7) {
			// Mode 7 gets raw coordinates, fixed pressure 1 and meta 1.
			MotionEvent engineEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, 1.0f, 1.0f, 1, 0, 0, 0, 0);
			handleTouchEvent(engineEvent); 
			engineEvent.recycle();
		}
	}
	
	/**
	 * Forwards hover events to hoverListener; with none set it returns false, so the event is not
	 * consumed.
	 */
	static class HoverListenerHolder {
		public OnHoverListener hoverListener;
		public OnHoverListener defaultHoverListener = new OnHoverListener() {
			@Override	
			public boolean onHover(View v, MotionEvent event) {
				return hoverListener != null ? hoverListener.onHover(v, event) : false;
			}
		};
	
		public void setHoverListener(OnHoverListener listener) {
			hoverListener = listener;
		}
	}
	
	private boolean handleTouchEvent(MotionEvent event) {
		if (modeContext == null || modeContext.mSetting == null) {
		    return false;
		}
		/* request disallow touch intercept to parent view */
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			ViewParent parent = getParent();
			if (parent != null && parent instanceof ViewGroup) {
				parent.requestDisallowInterceptTouchEvent(true);
				setParentInterceptDisabled(true);
				// Sending the parent a synthetic ACTION_CANCEL drops any gesture it had already
				// begun, since from this DOWN on it no longer sees the stream.
				MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				((ViewGroup) parent).onTouchEvent(e);
				e.recycle();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			ViewParent parent = getParent();
			if (parent != null && parent instanceof ViewGroup) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
		// Every bit of memoryReserve must be set for tablet input; a zero mask makes every event
		// count as tablet input.
		if ((event.getMetaState() & memoryReserve) == memoryReserve) {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Tablet);
		} else {
			modeContext.setInputMethod(StrokeSprite.InputMethod.Hand);
		}
		
		modeContext.onTouchEvent(event);
		
		// Hover use is one-shot: the first UP restores the saved stroke width and switches back to
		// mode 1.
		if (action == MotionEvent.ACTION_UP && isHoverEnabled) {
			isHoverEnabled = false;
			modeContext.mSetting.setStrokeWidth(savedStrokeWidth);
			changeModeTo(1);
		}
		
		return true;
	}
	
	public void setDrawable(boolean drawable){
		this.drawable=drawable;
	}
	
	public void setEraserCursorVisible(boolean visible){
		modeContext.setCursorVisible(visible);
	}
	
	/**
	 * Fits the editor box to its text and the screen. In material, right holds the width and
	 * bottom the height. Returns false and changes nothing when the width is less than the
	 * horizontal padding. Leaves maxTextHeight set for getMaxTextSize.
	 */
	private boolean fitTextBoxToRect(Rect material, boolean synchronize) {
			
			boolean o = false;
			SpannableStringBuilder ssb = new SpannableStringBuilder(textEditor.getText());
			TextPaint tp = new TextPaint();
			// The inner top-left corner is mapped to scene space, then the padding is taken back
			// off and rounded.
			PointF origin = modeContext.mStage.mapToScene(new PointF(material.left + textEditor.getPaddingLeft(), material.top + textEditor.getPaddingTop()));
			origin.x = Math.round(origin.x - textEditor.getPaddingLeft());
			origin.y = Math.round(origin.y - textEditor.getPaddingTop());
			// Room from the box top to the bottom of the screen.
			maxTextHeight = modeContext.mSetting.getScreenHeight() - origin.y;
			
			if (material.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()) >= 0) {
				// An empty editor is measured with its hint text at 40 px, so the box keeps room
				// for the hint.
				if (ssb.length() <= 0) {
					if (settingView != null) {
						ssb.append(settingView.getHintText());
					} else {
						ssb.append("Insert Text");
					}
					
				ssb.setSpan(new AbsoluteSizeSpan(10 * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
				}
		
			int UT = textEditor.getPaddingTop();
			int DT = textEditor.getPaddingBottom();
			if (ssb.charAt(ssb.length() - 1) == '\n') {
				// A trailing newline leaves an empty last line; appending a character makes the
				// layout measure that line so the box grows to hold it.
				ssb.append('0');
			} 
			
			DynamicLayout dl = new DynamicLayout(ssb, tp, material.right - (textEditor.getPaddingLeft() + textEditor.getPaddingRight()), (textEditor.getLayout() == null) ? null : textEditor.getLayout().getAlignment(), 1.0f, 0, false);
			Rect linerect2 = new Rect();
			dl.getLineBounds(dl.getLineCount() - 1, linerect2);
			
			// Text taller than the screen allows only resets the width to the editor's and leaves
			// the height alone.
			if (dl.getHeight() + (UT + DT) > maxTextHeight + origin.y) {
				material.right = textEditor.getWidth();
				o = true;
			} else {
				material.left = ((RelativeLayout.LayoutParams) textEditor.getLayoutParams()).leftMargin;
				
				// Narrow the box so it ends at this view's right edge.
				if (material.left + material.right > getRight()) {
					material.right = getRight() - material.left;
				}
				
				if (linerect2.bottom > material.bottom
						- (UT + DT)) {
					// Grow to fit the last line while it fits on screen; otherwise move the top up
					// by the overflow. Example: with padding 10 and 10, a last line ending at 120
					// in a box of height 100 gives height 140.
					if (linerect2.bottom < (maxTextHeight - (UT + DT))) {
						material.bottom = (linerect2.bottom + (UT + DT));
					} else {
						material.top -= dl.getHeight() + (UT + DT) - material.bottom;
						material.bottom = dl.getHeight() + (UT + DT)
								- material.bottom + (int) maxTextHeight;
					}
				} else {
					if (material.bottom > maxTextHeight) {
						material.bottom = (int) maxTextHeight;
					}
					
					// synchronize also shrinks the height to fit the text.
					if (synchronize) {
						material.bottom = (linerect2.bottom + (UT + DT));
					}
				}
				o = true;
				
			}
		}
		
		return o;
	}
	 
	
	public void setTextAlignment(Layout.Alignment nAlign) {
		// initTextSetting runs once, on the first text-setting call.
		if (!attachPending) {
			initTextSetting();
			attachPending = true;
		}
		
		if (textSettingInfo2 == null) {
			textSettingInfo2 = new TextSettingInfo(getContext());
		}
		textSettingInfo2.setTextAlignment(nAlign);

		
		// With the editor shown, only its gravity changes, and text is always top-aligned. When
		// only isInitialized2 holds, nothing is applied.
		if (isInitialized2 || isShowTextBox()) {
			if (isShowTextBox()) {
				switch (nAlign) {
				case ALIGN_CENTER:
					textEditor.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;
				case ALIGN_NORMAL:
					textEditor.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
				case ALIGN_OPPOSITE:
					textEditor.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;
				default:
				break;
				}
			}
		} else {
			// Without the editor, the change goes to the one selected TextSprite in mode 3; zero
			// or several selections are ignored.
			if (modeContext.getMode() == 3) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						// The first edit of a selected sprite copies textSettingInfo2 into
						// textSettingInfo; textSettingsCopied keeps this to once.
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						modeContext.mStage.modifyTextSprite(t, t.origin, (int) t.getWidth(), (int) t.getHeight(), nAlign, t.getText(), true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
	 
	
	private void applyFontFamily(String typeface) {
		if (!attachPending) {
			initTextSetting();
			attachPending = true;
		}
		
		if (isShowTextBox()) {
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			// editableText holds the pre-change text only while setText runs.
			editableText = new SpannableStringBuilder(ssb);
			String prev = textSettingInfo2.getTextFont();
	
			// prev ends as the family of the last removed span, or the stored font when there is
			// none.
			FontSpan[] spans = ssb.getSpans(0, ssb.length(), FontSpan.class);
			for (int i = 0; i < spans.length; i++) {
				prev = spans[i].getFamily();
				ssb.removeSpan(spans[i]);
			}
			// One span covers the whole text; INCLUSIVE_INCLUSIVE makes text typed at either end
			// take the font too.
			ssb.setSpan(new FontSpan(context,typeface), 0, ssb.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			textEditor.setText(ssb);
			editableText = null;
			
			// With a pointer active, the old selection is restored, clamped to the new length.
			// Otherwise the setting panel is given the text's previous font and the cursor goes to
			// the end.
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
			
				textEditor.setSelection(nStart, nEnd);
			} else {
				textSettingInfo2.setTextFont(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
	
		} else {
			if (modeContext.getMode() == 3) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder((SpannableStringBuilder) t.getText());
						FontSpan span = new FontSpan(context, typeface);
						
						FontSpan[] spans = ssb.getSpans(0, ssb.length(), FontSpan.class);
						for (int i = 0; i < spans.length; i++) {
							ssb.removeSpan(spans[i]);
						}
						
						ssb.setSpan(span, 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						
						modeContext.mStage.modifyTextSprite(t, t.origin, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	 }
	 
	private void applyTextSize2(int size) {
		
		// Sizes are kept in 5..20 and stored in spans as size*4 pixels, so 12 becomes 48.
		if (size < 5) {
			size = 5;
		} else if (size > 20) {
			size = 20;
		}
		
		if (isShowTextBox()) {
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			editableText = new SpannableStringBuilder(ssb);
			int prev = 0;
			AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
			for (int i = 0; i < sizeSpans.length; i++) {
				// Spans store size*4, so dividing by 4 recovers the setting size.
				prev = sizeSpans[i].getSize() / 4;
				ssb.removeSpan(sizeSpans[i]);
			}
			
			ssb.setSpan(new AbsoluteSizeSpan(size * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			textEditor.setText(ssb);
			// setTextSize takes scaled pixels, so the pixel size is divided by density: 48 at
			// density 2 gives 24.
			textEditor.setTextSize(size * 4 / density);
			
			editableText = null;
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
				
				textEditor.setSelection(nStart, nEnd);
			} else {
				textEditor.setTextSize(prev * 4 / density);
				textSettingInfo2.setTextSize(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
		} else {
			if (modeContext.getMode() == 3) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						AbsoluteSizeSpan[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
						for (int i = 0; i < sizeSpans.length; i++) {
							ssb.removeSpan(sizeSpans[i]);
						}
							
						ssb.setSpan(new AbsoluteSizeSpan(size * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));

						modeContext.mStage.modifyTextSprite(t, t.origin, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
	 
	/**
	 * Defaults used before any text setting exists are style 0, size 10 and
	 * Setting.DEFAULT_TEXT_COLOR.
	 */
	public int getTextAttribute() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextType() : 0);
	}
	
	public int getTextSize() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextSize() : 10);
	}
	
	public int getTextColor() {
		return (textSettingInfo2 != null ? textSettingInfo2.getTextColor() : Setting.DEFAULT_TEXT_COLOR);
	}
	
	/**
	 * Largest size at which the text still fits above maxTextHeight. Returns 20 when the editor is
	 * hidden or empty. Works on a copy, so the editor's spans are untouched.
	 */
	public int getMaxTextSize() {

		int UT = 0;
		int DT = 0;
		int maxTextSize = 20;
		
		if (isShowTextBox() && textEditor.getText().length() > 0 && textEditor.getLineCount() > 0) {

			SpannableStringBuilder ssb = new SpannableStringBuilder(textEditor.getText());
			Canvas canvas = new Canvas();
			Rect originrect = new Rect(0, 0, textEditor.getWidth() - textEditor.getPaddingLeft() - textEditor.getPaddingRight(), textEditor.getHeight());
			Rect linerect = new Rect();
			TextPaint tp = new TextPaint();
			tp.setAntiAlias(true);
							
			DynamicLayout dl = new DynamicLayout(ssb, 
					tp, 
					originrect.width(),
					(textEditor.getLayout() != null ? textEditor.getLayout().getAlignment() : null), 
					1.0f, 0, false);
			
			UT = textEditor.getPaddingTop();
			DT = textEditor.getPaddingBottom();
			
			maxTextSize = modeContext.mSetting.getTextSize();
			Object[] sizeSpans = ssb.getSpans(0, ssb.length(), AbsoluteSizeSpan.class);
			AbsoluteSizeSpan base = null;
			int hasBase = 0;
			if (sizeSpans.length > 0) {
				hasBase = 1;
				base = (AbsoluteSizeSpan) sizeSpans[0];
			}
			
			// Grows one step at a time from the current setting until the last line reaches the
			// limit, then steps back. The loop runs at least once, so the result is at least the
			// setting size, and it is not capped at 20 here. Example: with setting 10 and the
			// limit first reached at 14, the result is 13.
			if (hasBase == 1) {
				do {
					maxTextSize += 1;
					// Only the first size span is replaced; any others stay on the copy.
					ssb.removeSpan(base);
					
					base = new AbsoluteSizeSpan(maxTextSize * 4);
					ssb.setSpan(base, 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
					dl.draw(canvas);
					dl.getLineBounds(dl.getLineCount() - 1, linerect);
				} while (linerect.bottom < (maxTextHeight - (UT + DT)));
			} else {
				do {
					maxTextSize += 1;
					ssb.setSpan(new AbsoluteSizeSpan(maxTextSize * 4), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
					dl.draw(canvas);
					dl.getLineBounds(dl.getLineCount() - 1, linerect);
			
				} while (linerect.bottom < (maxTextHeight - (UT + DT)));
			}
			
			maxTextSize -= 1;
			}
			return maxTextSize;
		}
	 
	private void applyTextColor2(int color) {
		
		if (isShowTextBox()) {
			// Spans are changed in place with no setText, so the selection is kept.
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
			for (int i = 0; i < colorSpans.length; i++) {
				ssb.removeSpan(colorSpans[i]);
			}
			ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
		} else {
			if (modeContext.getMode() == 3) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						
						ForegroundColorSpan[] colorSpans = ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class);
						for (int i = 0; i < colorSpans.length; i++) {
							ssb.removeSpan(colorSpans[i]);
						}
						ssb.setSpan(new ForegroundColorSpan(modeContext.mSetting.getTextColor()), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));

						modeContext.mStage.modifyTextSprite(t, t.origin, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}

	private void applyTextStyle(int nType) {
		
		if (isShowTextBox()) {
			SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor.getText();
			editableText = new SpannableStringBuilder(ssb);
			int nStart = textEditor.getSelectionStart();
			int nEnd = textEditor.getSelectionEnd();

			int prev = 0;
			StyleSpan[] styleSpans = ssb.getSpans(0, ssb.length(), StyleSpan.class);
			for (int i = 0; i < styleSpans.length; i++) {
				// A BOLD_ITALIC span is removed but sets neither bit of prev.
				if (styleSpans[i].getStyle() == android.graphics.Typeface.BOLD) {
					prev |= 1;
				}
				if (styleSpans[i].getStyle() == android.graphics.Typeface.ITALIC) {
					prev |= 2;
				}
				ssb.removeSpan(styleSpans[i]);
			}
			
			UnderlineSpan[] uspans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
			for (int i = 0; i < uspans.length; i++) {
				prev |= 4;
				ssb.removeSpan(uspans[i]);
			}
			
			// nType bits are 1 bold, 2 italic and 4 underline, matching how prev is built above.
			if ((nType & 0x00000001) == 1) {
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			if ((nType & 0x00000002) == 2) {
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			if ((nType & 0x00000004) == 4) {
				ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
			}
			
			textEditor.setText(ssb);
			editableText = null;
			
			if (activePointerId != -1) {
				if (nStart > textEditor.getText().length()) {
					nStart = textEditor.getText().length();
				}
				if (nEnd > textEditor.getText().length()) {
					nEnd = textEditor.getText().length();
				}
				textEditor.setSelection(nStart, nEnd);
			} else {
				textSettingInfo2.setTextType(prev);
				if (settingView != null) {
					settingView.updateTextSetting(textSettingInfo2);
				}
				textEditor.setSelection(textEditor.getText().length());
			}
		} else {
			if (modeContext.getMode() == 3) {
				ArrayList<AbstractSprite> a = modeContext.mStage.getSelectedSprites();
				if (a.size() == 1) {
					AbstractSprite o = a.get(0);
					if (o instanceof TextSprite) {
						if (textSettingsCopied == false && settingView != null && textSettingInfo2 != null) {
							textSettingInfo.setTextColor(textSettingInfo2.getTextColor());
							textSettingInfo.setTextSize(textSettingInfo2.getTextSize());
							textSettingInfo.setTextType(textSettingInfo2.getTextType());
							textSettingInfo.setTextFont(textSettingInfo2.getTextFont());
							textSettingInfo.setTextAlignment(textSettingInfo2.getTextAlignment());
							textSettingsCopied = true;
						}
						TextSprite t = (TextSprite) o;
						SpannableStringBuilder ssb = new SpannableStringBuilder(t.getText());
						Object[] styleSpans = ssb.getSpans(0, ssb.length(), StyleSpan.class);
						int i = 0;
					
						// Bold and italic are cleared and set separately, so a span of the other
						// style stays.
						for (i = 0; i < styleSpans.length; i++) {
							if (((StyleSpan) styleSpans[i]).getStyle() == android.graphics.Typeface.BOLD) {
								ssb.removeSpan(styleSpans[i]);
							}
						}
						if ((nType & 0x00000001) == 1) {
							ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
					
						// styleSpans was gathered before the new bold span was added, so this pass
						// removes only old italic spans and never the bold just set.
						for (i = 0; i < styleSpans.length; i++) {
							if (((StyleSpan) styleSpans[i]).getStyle() == android.graphics.Typeface.ITALIC) {
								ssb.removeSpan(styleSpans[i]);
							}
						}
						if ((nType & 0x00000002) == 2) {
							ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
					
						styleSpans = ssb.getSpans(0, ssb.length(), UnderlineSpan.class);
						for (i = 0; i < styleSpans.length; i++) {
							ssb.removeSpan(styleSpans[i]);
						}
						if ((nType & 0x00000004) == 4) {
							ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), (Spannable.SPAN_INCLUSIVE_INCLUSIVE));
						}
						modeContext.mStage.modifyTextSprite(t, t.origin, (int) t.getWidth(), (int) t.getHeight(), t.getAlignment(), ssb, true);
						modeContext.getSelectMode().updateSelection(modeContext, a);
					}
				}
			}
		}
	}
}
