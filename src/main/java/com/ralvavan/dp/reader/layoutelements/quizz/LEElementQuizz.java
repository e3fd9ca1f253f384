/*
 * Shows one quiz answer field, either a popup list of choices for the "multiChoice" type or typed
 * text for the "textChoice" type. Construction only prepares the gesture listener and pixel sizes;
 * the views, adapter and popup are built in onPreload's posted runnable, so _editText and
 * _popupListView exist only after it has run. Taps reach onLayoutElementClick through the
 * event-well listener. While the element is being scaled, a bitmap snapshot is shown in place of
 * the text field, and a delayed runnable brings the field back once scaling stops. Generic actions
 * save, load, show, reset or check the entered text, and "check" and "getScore" report back to a
 * sending LEQuizz.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.Pixels;

import java.util.List;
import java.util.Map;

public class LEElementQuizz extends LayoutElement<LEElementQuizzDescription> implements AdapterView.OnItemClickListener, IGenActionExecutor<Map<String,String>> {
    /**
     * Action names are matched with case-sensitive equals against AveGenAction.getActionName().
     */
    private static final String GEN_ACTION_TYPE_SAVE = "save";
    private static final String GEN_ACTION_TYPE_SHOW = "show";
    private static final String GEN_ACTION_TYPE_RESET = "resetSelection";
    private static final String GEN_ACTION_TYPE_LOAD = "load";
    private static final String GEN_ACTION_TYPE_GETSCORE = "getScore";
    private static final String GEN_ACTION_TYPE_CHECK = "check";


    protected EditText _editText;
    protected ListView _popupListView;
    protected PopupWindow _answersPopup;
    private ArrayAdapter<String> _spinnerAdapter;
    private LEImage _preview;
    /**
     * True from the first makePreviewToFront of a scaling run until _editTextResizerRunnable runs;
     * while it is true, the text field's onMeasure takes the spec sizes as they are.
     */
    private boolean _layoutElementIsScaling;
    /**
     * Minimum width of the popup list, in pixels, so that short choices still get a 150dp-wide
     * list.
     */
    private int _popupDefaultWidth;
    private int _popupMargin;
    /**
     * Reference width, converted with a density argument of 2.0, that the element's unscaled width
     * is compared against to derive _finalTextSize.
     */
    private static final int CORRECT_XHDPIWIDTH_SIZE = 134;
    private static final int INIT_TEXT_SIZE = 12;
    /**
     * Base text size in sp, set once in onPreload and multiplied by the parent scale whenever the
     * scale factor changes.
     */
    private int _finalTextSize = INIT_TEXT_SIZE;

    private LEElementQuizzEventWellListener _gestureDetector;

    protected Bitmap _previewBitmap;
    protected boolean _isScaling;

    public LEElementQuizz(Context context, LEElementQuizzDescription layoutElementDescription) {
        super(context, layoutElementDescription);
        createInternalComponents();
    }

    public LEElementQuizz(Context context) {
        super(context);
        createInternalComponents();
    }

    public void createInternalComponents() {
        _gestureDetector = new LEElementQuizzEventWellListener(this);

        _popupMargin = Pixels.convertDipsToPixels(getContext(), 10);
        _popupDefaultWidth = Pixels.convertDipsToPixels(getContext(), 150);
    }

    /**
     * Creates the snapshot preview, which is not attached here but only when makePreviewVisible or
     * showAlternativeImage adds it, and creates and attaches the text field. getContext() must be
     * an Activity, because the window's soft input mode is set through that cast.
     */
    private void buildUI() {
        _preview = new LEImage(getContext());
        _preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _preview.setBackgroundColor(Color.TRANSPARENT);
        _preview.setVisibility(View.VISIBLE);
        _preview.setLayoutElementDescription(new LEImageDescription());

        _editText = new EditText(getContext()) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Returning false while unfocused leaves the touch unconsumed, so the field
                // ignores taps until onLayoutElementClick has made it focusable and focused.
                boolean result = false;
                if (_editText.isFocused()) {
                    result = super.onTouchEvent(event);
                }
                return result;
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // While scaling, the field takes exactly the size it is offered instead of
                // remeasuring its text on every scale step.
                if (!_layoutElementIsScaling)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    setMeasuredDimension(widthSize, heightSize);
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
            }

        };

        _editText.setTextSize(INIT_TEXT_SIZE);
        _editText.setTextColor(Color.BLACK);
        _editText.setHintTextColor(Color.LTGRAY);
        _editText.setGravity(Gravity.CENTER);
        _editText.setBackgroundColor(Color.TRANSPARENT);
        // The field starts out unable to take focus; only a "textChoice" click enables it, and
        // losing focus disables it again.
        _editText.setFocusable(false);
        _editText.setFocusableInTouchMode(false);
        _editText.setClickable(false);
        _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        _editText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, after hiding the keyboard; other editor
                // actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


                    handled = true;
                }
                return handled;
            }
        });

        _editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Reverting focusability on focus loss means the next edit again has to go through
                // onLayoutElementClick.
                if (view == _editText && !hasFocus) {


                    _editText.setFocusable(false);
                    _editText.setFocusableInTouchMode(false);
                    _editText.setClickable(false);
                } else if(view == _editText){

                }
            }
        });
        addView(_editText);
    }

    /**
     * The popup starts neither focusable nor touchable. onLayoutElementClick enables both before
     * showing it, and onItemClick disables them again. _spinnerAdapter must already exist when
     * this runs, since the list is bound to it here.
     */
    private void buildPopupFolder() {
        _answersPopup = new PopupWindow(getContext());
        _answersPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.afdpreaderengine_popup_background));
        _answersPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        _answersPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        _answersPopup.setOutsideTouchable(true);
        _answersPopup.setFocusable(false);
        _answersPopup.setTouchable(false);


        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _popupListView = new ListView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces an exact width: the widest row, at least _popupDefaultWidth, plus
                // padding, capped at 400dp. For example, rows measuring 120dp wide give 150dp plus
                // padding, and a 500dp row gives 400dp.
                int initialWidth = measureWidthByChildren() + getPaddingLeft() + getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(initialWidth, Pixels.convertDipsToPixels(getContext(), 400)), MeasureSpec.EXACTLY), heightMeasureSpec);
            }


            public int measureWidthByChildren() {
                int maxWidth = _popupDefaultWidth;
                View view = null;
                // Each row is measured with an unspecified size, and the previous row view is
                // passed back to getView as the view to reuse.
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    view = getAdapter().getView(i, view, this);
                    view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    if (view.getMeasuredWidth() > maxWidth) {
                        maxWidth = view.getMeasuredWidth();
                    }
                }
                return maxWidth;
            }
        };
        _popupListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _popupListView.setOnItemClickListener(this);

        _popupListView.setAdapter(_spinnerAdapter);
        _popupListView.setBackgroundColor(Color.DKGRAY);

        LinearLayout rootPopupLayout = new LinearLayout(getContext());
        rootPopupLayout.setOrientation(LinearLayout.VERTICAL);
        rootPopupLayout.addView(_popupListView, listViewParams);

        _answersPopup.setContentView(rootPopupLayout);
    }

    @Override
    public void onPreload() {
        // The adapter is created before buildPopupFolder, because the popup list is bound to it
        // there.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _spinnerAdapter = new ArrayAdapter<String>(getContext(),
                        R.layout.afdpreaderengine_quizzelement_popup_item,
                        getLayoutElementDescription().getChoices());
                buildUI();
                buildPopupFolder();

                _editText.setHint(getLayoutElementDescription().getDefaultText());


                _preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                _preview.preload();
                // Element width in pixels with the parent scale divided out, so the result does
                // not depend on the current zoom.
                int correctTextSize  = (int)(getBounds().size.width/getParentScale());
                int ratio = Pixels.convertPixelsToDips(getContext(), correctTextSize)*INIT_TEXT_SIZE/Pixels.convertPixelsToDips(CORRECT_XHDPIWIDTH_SIZE,2.0f);

                // Moves the size halfway from the ratio toward 12 using integer arithmetic, and
                // never goes above 12. For example, ratio 6 gives (12-6)/2+6 = 9sp, while ratio 20
                // gives (12-20)/2+20 = 16 and is capped at 12sp.
                _finalTextSize = Math.min((INIT_TEXT_SIZE-ratio)/2+ratio,INIT_TEXT_SIZE);
                _editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,_finalTextSize);

                _editText.setPadding(0,0,0,0);
            }
        });
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();

        // The stored text is restored only for persistent elements, after the base class has
        // restored its own state.
        if (_layoutElementDescription.isPersistent()) {
            restoreState();

        }
    }

    @Override
    protected boolean onSaveLEState() {
        // The text is written before the base save runs, and the base result is returned
        // unchanged.
        if (_layoutElementDescription.isPersistent()) {
            saveState();

        }
        return super.onSaveLEState();
    }


    @Override
    public void setFactorScale(double factorScale) {
        // Each call cancels the pending resizer and posts it again, so the text field comes back
        // 1000 ms after the last scale change. The field's size is _finalTextSize times the parent
        // scale, for example 9 × 1.5 = 13.5sp.
        super.setFactorScale(factorScale);

        _handler.removeCallbacks(_editTextResizerRunnable);
        makePreviewToFront();
        _handler.postDelayed(_editTextResizerRunnable, 1000);
        _editText.setTextSize((float) (_finalTextSize*getParentScale()));
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    /**
     * Only the first call of a scaling run takes a snapshot. If the bitmap cannot be allocated,
     * the flag stays set and no preview is shown, but the resizer posted by setFactorScale still
     * clears the flag.
     */
    public void makePreviewToFront() {
        if (!_layoutElementIsScaling) {
            _layoutElementIsScaling = true;
            try {
                _previewBitmap = getSelfBitmap(_previewBitmap);
                _preview.setImageBitmap(_previewBitmap);
                makePreviewVisible();
            } catch (OutOfMemoryError ofme) {
                ofme.printStackTrace();
            }
        }
    }

    /**
     * Hides the text field in every case that changes anything. A detached preview is attached, an
     * attached but invisible one is animated in, and a missing one is rebuilt through buildUI,
     * which also creates and adds a new _editText. If both the preview and the field are visible,
     * the preview's animation is restarted. A visible preview with the field already hidden is
     * left as it is.
     */
    public void makePreviewVisible() {
        if (_preview != null && _preview.getParent() == null) {
            _preview.setVisibility(VISIBLE);
            _editText.setVisibility(View.INVISIBLE);
            addView(_preview);
        } else if (_preview != null && _preview.getParent() != null && _preview.getVisibility() == View.INVISIBLE) {
            _preview.setVisibilityWithAnimation(VISIBLE, 0);
            _editText.setVisibility(View.INVISIBLE);
        }
        else if(_preview == null){
            buildUI();
            addView(_preview);
            _editText.setVisibility(View.INVISIBLE);
        }
        else if(_preview != null && _preview.getParent() != null && _preview.getVisibility() == VISIBLE && _editText.getVisibility() == VISIBLE){
            _preview.stopVisibilityAnimation();
            _preview.setVisibility(View.INVISIBLE);
            _preview.setVisibilityWithAnimation(VISIBLE, 0);
            _editText.setVisibility(View.INVISIBLE);
        }
    }

    protected void showAlternativeImage() {
        // Detaches the text field from whatever parent holds it before the preview is added in its
        // place.
        if (_editText.getParent() != null) {
            ((ViewGroup) _editText.getParent()).removeView(_editText);
        }
        addView(_preview);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen string becomes the answer, and black clears any colour left by checkAnswer.
        _editText.setText(_spinnerAdapter.getItem(position));
        _editText.setTextColor(Color.BLACK);

        // Only the "multiChoice" type ever shows the popup, so only that type needs it closed.
        if (getLayoutElementDescription().getElementType().equalsIgnoreCase("multiChoice")) {
            _answersPopup.setFocusable(false);
            _answersPopup.setTouchable(false);
            _answersPopup.dismiss();
        }
    }

    private void restoreState() {
        // Stored under the element ID and the key "quizz_element_value". Both the default and a
        // null result become an empty field.
        String text = LEPersistance.getInstance(getContext()).getLEEntry(_layoutElementDescription.getID(), "quizz_element_value", "");
        _editText.setText(text == null ? "" : text);
    }

    public void onLayoutElementClick() {
        // Element types are compared case-insensitively, and any other type makes a click do
        // nothing.
        if (getLayoutElementDescription().getElementType().equalsIgnoreCase("multiChoice")) {
            _answersPopup.setFocusable(true);
            _answersPopup.setTouchable(true);
            _answersPopup.showAsDropDown(_editText);
        } else if (getLayoutElementDescription().getElementType().equalsIgnoreCase("textChoice")) {
            _editText.setFocusable(true);
            _editText.setFocusableInTouchMode(true);
            _editText.setClickable(true);
            _editText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            mgr.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);

        }
    }

    private void saveState() {
        // Stores the field's current text under the same key that restoreState reads.
        LEPersistance.getInstance(getContext()).addLEEntry(_layoutElementDescription.getID(), "quizz_element_value", _editText.getText() );
    }

    private void showAnswer() {
        _editText.setText(_layoutElementDescription.getCorrectAnswer());
        _editText.setTextColor(Color.BLACK);
    }
    private void checkAnswer() {
        // An empty field keeps its colour. Otherwise the text turns green when the description
        // accepts it and red when it does not.
        if (!TextUtils.isEmpty(_editText.getText().toString())) {
            if (_layoutElementDescription.isCorrectAnswer(_editText.getText().toString())) {
                _editText.setTextColor(Color.GREEN);
            } else {
                _editText.setTextColor(Color.RED);
            }
        }
    }
    private void resetState() {
        _editText.setText("");
        _editText.setTextColor(Color.BLACK);
        _popupListView.setItemChecked(-1, true);
    }

    /**
     * Ends a scaling run by sizing the field to the current bounds in pixels, showing it, and
     * fading the preview out. The flag is cleared last so that later measures of the field work
     * normally again.
     */
    private Runnable _editTextResizerRunnable = new Runnable() {
        @Override
        public void run() {

            if (_editText != null) {
                _editText.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
                _editText.setVisibility(VISIBLE);
                _editText.invalidate();
            }
            _preview.setVisibilityWithAnimation(View.INVISIBLE, 200);
            requestLayout();
            invalidate();

            _layoutElementIsScaling = false;
        }
    };

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> list) {

    }

    @Override
    public void executeGenAction(AveGenAction genericAction) {
        // Handles only the actions that need no sender. Any other name, including "check" and
        // "getScore", is ignored here.
        if(genericAction.getActionName().equals(GEN_ACTION_TYPE_SAVE)) {
            saveState();
        }
        else if(genericAction.getActionName().equals(GEN_ACTION_TYPE_SHOW)) {
            showAnswer();
        }
        else if(genericAction.getActionName().equals(GEN_ACTION_TYPE_RESET)) {
            resetState();
        }
        else if(genericAction.getActionName().equals(GEN_ACTION_TYPE_LOAD)) {
            restoreState();
        }
    }

    @Override
    public void executeGenAction(View sender, AveGenAction genericAction) {
        // Colours the field, then reports this element to the quiz as one question: 1 of 1 if it
        // is correct, 0 of 1 if not.
        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_CHECK)) {
            checkAnswer();
            if (sender instanceof LEQuizz) {
                boolean isCorrectAnswers = getLayoutElementDescription().isCorrectAnswer(_editText.getText()
                        .toString());
                ((LEQuizz) sender).setCheckResult(isCorrectAnswers ? 1 : 0, 1);
            }
        } else if (genericAction.getActionName().equals(GEN_ACTION_TYPE_GETSCORE)) {
            if (sender instanceof LEQuizz) {
                // The score entry carries the display name, the currently entered text and whether
                // that text is a correct answer.
                LEQuizz.SubmitResult submitResult = new LEQuizz.SubmitResult();
                submitResult.setIsCorrect(getLayoutElementDescription().isCorrectAnswer(_editText.getText().toString()));
                submitResult.setDisplayName(getLayoutElementDescription().getDisplayName());
                submitResult.setResultsNames(_editText.getText().toString());
                ((LEQuizz) sender).addScoreToSubmit(submitResult);
            }
        } else {
            // Any other name falls through to the sender-less actions.
            executeGenAction(genericAction);
        }
    }


}
