/*
 * Provides a phone dial pad that builds a number from key taps, shows it in a text view and
 * reports every change and button press through three listener interfaces. Each key handler may
 * first play a DTMF tone through playTone and then calls onDialKeyDown, which appends the key and
 * notifies OnTelNumberChangeListener with the old and new numbers. The delete icon removes one
 * character per tap or clears everything on long press, and setTelNumber replaces the number from
 * code. The ToneGenerator is guarded by toneGeneratorLock and is created in the constructor,
 * released on detach and recreated on attach, so tones play only while the view is attached. The
 * bottom area shows either voice and video call buttons or cancel and confirm buttons, switched by
 * showCallButton.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

public class DialView extends LinearLayout {
    private TextView tvTelNumber;
    private LinearLayout layoutCall;
    private View layoutConfirm;
    private LinearLayout ll1;
    private LinearLayout ll2;
    private LinearLayout ll3;
    private LinearLayout ll4;
    private LinearLayout ll5;
    private LinearLayout ll6;
    private LinearLayout ll7;
    private LinearLayout ll8;
    private LinearLayout ll9;
    private LinearLayout lls;
    private LinearLayout ll0;
    private LinearLayout llp;
    private ImageView ivDelete;
    private ImageButton btnVoiceCall;
    private ImageButton btnVideoCall;
    private TextView tvCancel;
    private TextView tvConfirm;

    private OnTelNumberChangeListener onTelNumberChangeListener;
    private OnCallButtonClickListener onCallButtonClickListener;
    private OnConfirmButtonClickListener onConfirmButtonClickListener;

    /**
     * Length in milliseconds of each key tone passed to ToneGenerator.startTone.
     */
    private static final int DTMF_DURATION_MS = 120;
    /**
     * Null whenever tones are disabled, creation failed or the view is detached; every use reads
     * it under toneGeneratorLock.
     */
    private ToneGenerator toneGenerator;
    private final Object toneGeneratorLock = new Object();
    /**
     * Static, so the value read by the most recently constructed DialView applies to all
     * instances.
     */
    private static boolean DTMFToneEnabled;

    /**
     * When false, key taps still append digits but play no tone.
     */
    private boolean showTone = true;
    /**
     * When false, onDialKeyDown never makes the number visible.
     */
    private boolean showTelNumber = true;

    public DialView(Context context) {
        this(context, null);
    }

    public DialView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With attachToRoot true, inflate returns the root, so initEvent searches this view for
        // the child views.
        initEvent(LayoutInflater.from(context)
                .inflate(R.layout.widget_dial_view, this, true));

        try {
            // A missing system setting defaults to 1, which counts as enabled.
            DTMFToneEnabled = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (toneGeneratorLock) {
                if (toneGenerator == null && DTMFToneEnabled) {
                    // Volume 80 on ToneGenerator's 0 to 100 scale, played on the DTMF stream.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in reading the setting or creating the generator turns tones off.
            DTMFToneEnabled = false;
            toneGenerator = null;
        }
    }

    /**
     * Binds every child view and installs all click handlers; the fields it sets are required by
     * every public method, which assumes the layout contains each id.
     */
    private void initEvent(View v) {
        tvTelNumber = v.findViewById(R.id.tv_tel_number);
        layoutCall = v.findViewById(R.id.ll_call);
        layoutConfirm = v.findViewById(R.id.ll_confirm);
        ll1 = v.findViewById(R.id.ll_1);
        ll2 = v.findViewById(R.id.ll_2);
        ll3 = v.findViewById(R.id.ll_3);
        ll4 = v.findViewById(R.id.ll_4);
        ll5 = v.findViewById(R.id.ll_5);
        ll6 = v.findViewById(R.id.ll_6);
        ll7 = v.findViewById(R.id.ll_7);
        ll8 = v.findViewById(R.id.ll_8);
        ll9 = v.findViewById(R.id.ll_9);
        lls = v.findViewById(R.id.ll_s);
        ll0 = v.findViewById(R.id.ll_0);
        llp = v.findViewById(R.id.ll_p);

        // The tone ids passed below follow ToneGenerator's DTMF constants: 0 to 9 for digits, 10
        // for star and 11 for pound.
        ll1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(1);
                }
                onDialKeyDown("1");
            }
        });
        ll2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(2);
                }
                onDialKeyDown("2");
            }
        });
        ll3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(3);
                }
                onDialKeyDown("3");
            }
        });
        ll4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(4);
                }
                onDialKeyDown("4");
            }
        });
        ll5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(5);
                }
                onDialKeyDown("5");
            }
        });
        ll6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(6);
                }
                onDialKeyDown("6");
            }
        });
        ll7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(7);
                }
                onDialKeyDown("7");
            }
        });
        ll8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(8);
                }
                onDialKeyDown("8");
            }
        });
        ll9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(9);
                }
                onDialKeyDown("9");
            }
        });
        lls.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(10);
                }
                onDialKeyDown("*");
            }
        });
        ll0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(0);
                }
                onDialKeyDown("0");
            }
        });
        llp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showTone) {
                    playTone(11);
                }
                onDialKeyDown("#");
            }
        });

        ivDelete = v.findViewById(R.id.iv_delete);
        // Removes the last character, for example "123" becomes "12"; a single character becomes
        // "" and the number view is hidden.
        ivDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldNumber = "";
                if (tvTelNumber.getText() != null) {
                    oldNumber = tvTelNumber.getText().toString();
                }
                if (TextUtils.isEmpty(oldNumber)) {
                    // An empty number is left unchanged and the listener is not called.
                    return;
                }
                String telNumber = oldNumber.substring(0, oldNumber.length() - 1);
                tvTelNumber.setText(telNumber);
                if (TextUtils.isEmpty(telNumber)) {
                    tvTelNumber.setVisibility(GONE);
                }
                if (onTelNumberChangeListener != null) {
                    onTelNumberChangeListener.onNumberChange(
                            oldNumber,
                            telNumber
                    );
                }
            }
        });
        // Returning true consumes the long press, so the single-character delete does not also
        // run; the listener is notified even when the number was already empty.
        ivDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CharSequence telNumber = "";
                if (tvTelNumber.getText() != null) {
                    telNumber = tvTelNumber.getText();
                }
                tvTelNumber.setText("");
                tvTelNumber.setVisibility(GONE);
                if (onTelNumberChangeListener != null) {
                    onTelNumberChangeListener.onNumberChange(telNumber.toString(), "");
                }
                return true;
            }
        });

        btnVoiceCall = v.findViewById(R.id.btn_voice_call);
        btnVideoCall = v.findViewById(R.id.btn_video_call);
        tvCancel = v.findViewById(R.id.tv_cancel);
        tvConfirm = v.findViewById(R.id.tv_confirm);
        // Both call buttons pass the number as currently displayed, which may be empty.
        btnVoiceCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallButtonClickListener != null) {
                    onCallButtonClickListener.onVoiceCallClick(
                            tvTelNumber.getText().toString()
                    );
                }
            }
        });
        btnVideoCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallButtonClickListener != null) {
                    onCallButtonClickListener.onVideoCallClick(
                            tvTelNumber.getText().toString()
                    );
                }
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmButtonClickListener != null) {
                    onConfirmButtonClickListener.onCancelClick();
                }
            }
        });
        tvConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmButtonClickListener != null) {
                    onConfirmButtonClickListener.onConfirmClick(
                            tvTelNumber.getText().toString()
                    );
                }
            }
        });
    }

    /**
     * Notifies the change listener by default.
     */
    public void setTelNumber(String telNumber) {
        setTelNumber(telNumber, true);
    }

    /**
     * Replaces the whole number without changing its visibility; the listener receives the
     * previous text and the new value.
     */
    public void setTelNumber(String telNumber, boolean triggerListener) {
        CharSequence oldNum = tvTelNumber.getText();
        tvTelNumber.setText(telNumber);
        if (triggerListener) {
            if (onTelNumberChangeListener != null) {
                onTelNumberChangeListener.onNumberChange(oldNum.toString(), telNumber);
            }
        }
    }

    public void cleanTelNumber(boolean triggerListener) {
        setTelNumber("", triggerListener);
    }

    /**
     * Showing makes the number visible only when it is non-empty; hiding takes effect immediately.
     */
    public void setShowTelNumber(boolean showTelNumber) {
        this.showTelNumber = showTelNumber;
        if (showTelNumber) {
            if (tvTelNumber.getText().length() > 0) {
                tvTelNumber.setVisibility(VISIBLE);
            }
        } else {
            if (tvTelNumber.getVisibility() == VISIBLE) {
                tvTelNumber.setVisibility(GONE);
            }
        }
    }

    /**
     * The call buttons and the confirm row are mutually exclusive: exactly one is visible after
     * this call.
     */
    public void showCallButton(boolean show) {
        if (show) {
            layoutCall.setVisibility(VISIBLE);
            layoutConfirm.setVisibility(GONE);
        } else {
            layoutCall.setVisibility(GONE);
            layoutConfirm.setVisibility(VISIBLE);
        }
    }

    public void setShowTone(boolean showTone) {
        this.showTone = showTone;
    }

    public void setOnTelNumberChangeListener(OnTelNumberChangeListener onTelNumberChangeListener) {
        this.onTelNumberChangeListener = onTelNumberChangeListener;
    }

    public void setOnCallButtonClickListener(OnCallButtonClickListener onCallButtonClickListener) {
        this.onCallButtonClickListener = onCallButtonClickListener;
    }

    public void setOnConfirmButtonClickListener(OnConfirmButtonClickListener onConfirmButtonClickListener) {
        this.onConfirmButtonClickListener = onConfirmButtonClickListener;
    }

    /**
     * Appends one key and notifies the listener; for example "12" plus "3" reports ("12", "123"),
     * and the old value is captured before setText replaces the text.
     */
    protected void onDialKeyDown(String key) {
        CharSequence telNumber = "";
        if (tvTelNumber.getText() != null) {
            telNumber = tvTelNumber.getText();
        }
        StringBuilder nb = new StringBuilder(telNumber).append(key);
        tvTelNumber.setText(nb.toString());
        if (nb.length() > 0 && showTelNumber) {
            tvTelNumber.setVisibility(VISIBLE);
        }

        if (onTelNumberChangeListener != null) {
            onTelNumberChangeListener.onNumberChange(telNumber.toString(), nb.toString());
        }
    }

    /**
     * Returns without sound when tones are disabled, the ringer is silent or vibrating, or the
     * generator has been released.
     */
    protected void playTone(Integer tone) {
        // if local tone playback is disabled, just return.
        if (!DTMFToneEnabled || tone == null) {
            return;
        }

        // Also do nothing if the phone is in silent or vibrate mode.
        AudioManager audioManager =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (toneGeneratorLock) {
            if (toneGenerator == null) {
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, DTMF_DURATION_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (toneGeneratorLock) {
            if (toneGenerator == null && DTMFToneEnabled) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (toneGeneratorLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Called with the previous and new number after every append, delete, clear or setTelNumber
     * that triggers listeners.
     */
    public interface OnTelNumberChangeListener {
        void onNumberChange(String oldNumber, String newNumber);
    }

    /**
     * Receives the displayed number when the voice or video call button is tapped.
     */
    public interface OnCallButtonClickListener {
        void onVoiceCallClick(String telNumber);

        void onVideoCallClick(String telNumber);
    }

    /**
     * Receives taps on the cancel and confirm buttons; confirm also carries the displayed number.
     */
    public interface OnConfirmButtonClickListener {
        void onCancelClick();

        void onConfirmClick(String telNumber);
    }
}
