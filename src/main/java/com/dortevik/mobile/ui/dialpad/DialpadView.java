/*
 * Builds a twelve-key dialpad of digits, star and pound from a layout, labels each key with its
 * number and letters, and reports key clicks to a listener. Each click is reported as a key code
 * and DTMF tone pair. The constructors inflate the layout and fill the labels. onFinishInflate
 * attaches the click handlers; the framework calls it after XML inflation, and the code-only
 * constructor calls it itself. An in-call flag read from XML hides the letters on the zero key.
 */
package com.dortevik.mobile.ui.dialpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortevik.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DialpadView extends FrameLayout implements
        View.OnClickListener {

    /**
     * The order matters: in setupKeypad, index i is the digit shown on the first ten keys and the
     * index into dialpad_letters for all twelve.
     */
    private final int[] mButtonIds = {R.id.zero, R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
            R.id.star, R.id.pound };

    private OnDialKeyListener mOnDialKeyListener;

    /**
     * Set only from the XML attribute, so a view built in code keeps it false.
     */
    private boolean mInCall;

    // button id -> { tone id, key code }
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, int[]> DIGITS_BTNS = new HashMap<Integer, int[]>();
    static {
        // Static and shared by every instance. Its keys decide which buttons get a click handler,
        // and dispatch reads index 0 as the tone and index 1 as the key code.
        DIGITS_BTNS.put(R.id.zero, new int[] { ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0 });
        DIGITS_BTNS.put(R.id.one, new int[] { ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1 });
        DIGITS_BTNS.put(R.id.two, new int[] { ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2 });
        DIGITS_BTNS.put(R.id.three, new int[] { ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3 });
        DIGITS_BTNS.put(R.id.four, new int[] { ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4 });
        DIGITS_BTNS.put(R.id.five, new int[] { ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5 });
        DIGITS_BTNS.put(R.id.six, new int[] { ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6 });
        DIGITS_BTNS.put(R.id.seven, new int[] { ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7 });
        DIGITS_BTNS.put(R.id.eight, new int[] { ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8 });
        DIGITS_BTNS.put(R.id.nine, new int[] { ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9 });
        DIGITS_BTNS.put(R.id.pound, new int[] { ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND });
        DIGITS_BTNS.put(R.id.star, new int[] { ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR });
    };

    public DialpadView(Context context) {
        super(context);

        initLayout(context);
        // Built in code, nothing inflates it, so onFinishInflate (which sets the key listeners) is
        // called here.
        onFinishInflate();
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must come before initLayout, because setupKeypad reads mInCall.
        initAttributes(attrs);

        initLayout(context);
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.DialpadView, 0, 0);
            try {
                // first attribute of the DialpadView styleable: in-call mode
                mInCall = a.getBoolean(0, false);
            } finally {
                // Recycling in finally releases the TypedArray even if reading it throws.
                a.recycle();
            }
        }
    }

    private void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.aosp_dialpad, this, true);

        setupKeypad(context);
    }

    private void setupKeypad(Context context) {
        final String[] dialpadLetters = context.getResources().getStringArray(
                R.array.dialpad_letters);

        Resources res = getContext().getResources();

        // Locale.ENGLISH makes digits render as ASCII 0 to 9 whatever the device locale.
        NumberFormat nf = DecimalFormat.getInstance(Locale.ENGLISH);
        for (int i = 0; i < mButtonIds.length; ++i) {
            int buttonId = mButtonIds[i];

            DialpadKeyButton dialpadKey = (DialpadKeyButton) findViewById(buttonId);
            final TextView numberView = (TextView) dialpadKey
                    .findViewById(R.id.dialpad_key_number);

            final TextView lettersView = (TextView) dialpadKey
                    .findViewById(R.id.dialpad_key_letters);

            String numberString;
            if (buttonId == R.id.pound) {
                numberString = res.getString(R.string.dialpad_pound_number);
            } else if (buttonId == R.id.star) {
                numberString = res.getString(R.string.dialpad_star_number);
            } else {
                // i equals the digit only because mButtonIds lists zero through nine first, at
                // indices 0 to 9.
                numberString = nf.format(i);
            }

            numberView.setText(numberString);
            dialpadKey.setContentDescription(numberString);
            // Keys whose layout has no letters view are skipped. In a call, the zero key's letters
            // are made INVISIBLE, which keeps their space in the layout.
            if (lettersView != null) {
                if (mInCall && buttonId == R.id.zero) {
                    lettersView.setVisibility(INVISIBLE);
                } else {
                    lettersView.setText(dialpadLetters[i]);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (Integer buttonId : DIGITS_BTNS.keySet()) {
            DialpadKeyButton button = (DialpadKeyButton) findViewById(buttonId);
            // Map ids with no matching button in the layout are skipped.
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mOnDialKeyListener = listener;
    }

    private void dispatchDialKeyEvent(int buttonId) {
        // Clicks are ignored when there is no listener or the id is not in the map. The listener
        // gets the key code first, then the tone, the reverse of the stored order; pound gives
        // KEYCODE_POUND and TONE_DTMF_P.
        if (mOnDialKeyListener != null && DIGITS_BTNS.containsKey(buttonId)) {
            int[] datas = DIGITS_BTNS.get(buttonId);
            mOnDialKeyListener.onTrigger(datas[1], datas[0]);
        }
    }

    @Override
    public void onClick(View v) {
        dispatchDialKeyEvent(v.getId());
    }

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int toneId);
    }

}
