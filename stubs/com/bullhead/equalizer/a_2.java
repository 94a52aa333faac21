package com.bullhead.equalizer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import x2.e_2;

/**
 * Stand-in for the equalizer library, which no registry serves. A dialog that equalizes one audio
 * session: a seek bar per band of android.media.audiofx.Equalizer and one for the bass strength
 * (BassBoost). It applies the kept preset and reverb (PresetReverb) and keeps x2.e_2 and its
 * x2.a_2 model current. The effects outlive the dialog, so the sound stays equalized once it
 * closes. Built with v2().e(audioSessionId), the colour setters and b().
 */
public class a_2 extends DialogFragment {
    private static final String SESSION = "session", THEME = "theme", TEXT = "text", CARD = "card",
            DARK = "dark", ACCENT = "accent";
    private static final short BASS_MAX = 1000;

    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static PresetReverb presetReverb;
    private static int effectsSession;

    public static Builder v2() {
        return new Builder();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        /** The audio session to equalize. */
        public Builder e(int audioSessionId) { args.putInt(SESSION, audioSessionId); return this; }
        /** Background colour. */
        public Builder g(int color) { args.putInt(THEME, color); return this; }
        /** Text colour. */
        public Builder f(int color) { args.putInt(TEXT, color); return this; }
        /** Colour of the card that holds the seek bars. */
        public Builder a(int color) { args.putInt(CARD, color); return this; }
        /** Title bar colour. */
        public Builder c(int color) { args.putInt(DARK, color); return this; }
        /** Seek bar colour. */
        public Builder d(int color) { args.putInt(ACCENT, color); return this; }

        public a_2 b() {
            a_2 dialog = new a_2();
            dialog.setArguments(args);
            return dialog;
        }
    }

    /** Attaches the effects to the session (once per session) and applies the kept settings. */
    private static void applySettings(int session) {
        if (equalizer == null || effectsSession != session) {
            if (equalizer != null) {
                equalizer.release();
                bassBoost.release();
                presetReverb.release();
            }
            equalizer = new Equalizer(0, session);
            bassBoost = new BassBoost(0, session);
            presetReverb = new PresetReverb(0, session);
            effectsSession = session;
        }
        short bands = equalizer.getNumberOfBands();
        short minLevel = equalizer.getBandLevelRange()[0];
        if (e_2.d >= 0 && e_2.d < equalizer.getNumberOfPresets()) {
            equalizer.usePreset((short) e_2.d);
        }
        if (!e_2.b || e_2.c == null || e_2.c.length != bands) {
            // Nothing kept for this device's bands: start flat (0 mB each).
            e_2.c = new int[bands];
            Arrays.fill(e_2.c, -minLevel);
        }
        for (short band = 0; band < bands; band++) {
            equalizer.setBandLevel(band, (short) (minLevel + e_2.c[band]));
        }
        bassBoost.setStrength(e_2.f);
        presetReverb.setPreset(e_2.e);
        equalizer.setEnabled(true);
        bassBoost.setEnabled(true);
        presetReverb.setEnabled(true);
        e_2.a = true;
        e_2.b = true;
        if (e_2.g == null) {
            e_2.g = new x2.a_2();
        }
        e_2.g.i(e_2.c);
        e_2.g.g(e_2.d);
        e_2.g.h(e_2.e);
        e_2.g.e(e_2.f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        applySettings(args.getInt(SESSION));
        Context context = requireContext();
        int textColor = args.getInt(TEXT);
        ColorStateList accent = ColorStateList.valueOf(args.getInt(ACCENT));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(args.getInt(THEME));
        TextView title = label(context, "Equalizador", textColor);
        title.setBackgroundColor(args.getInt(DARK));
        root.addView(title);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(args.getInt(CARD));
        short[] range = equalizer.getBandLevelRange();
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            final short b = band;
            card.addView(label(context, equalizer.getCenterFreq(band) / 1000 + " Hz", textColor));
            card.addView(seekBar(context, accent, range[1] - range[0], e_2.c[band], progress -> {
                equalizer.setBandLevel(b, (short) (range[0] + progress));
                e_2.c[b] = progress;
                e_2.g.i(e_2.c);
            }));
        }
        card.addView(label(context, "Graves", textColor));
        card.addView(seekBar(context, accent, BASS_MAX, e_2.f, progress -> {
            bassBoost.setStrength((short) progress);
            e_2.f = (short) progress;
            e_2.g.e(e_2.f);
        }));
        root.addView(card);

        Button close = new Button(context);
        close.setText("Fechar");
        close.setOnClickListener(v -> dismiss());
        root.addView(close);
        return root;
    }

    private static TextView label(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    private interface OnProgress {
        void changed(int progress);
    }

    private static SeekBar seekBar(Context context, ColorStateList tint, int max, int progress, OnProgress listener) {
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setProgressTintList(tint);
        seekBar.setThumbTintList(tint);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    listener.changed(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        return seekBar;
    }
}
