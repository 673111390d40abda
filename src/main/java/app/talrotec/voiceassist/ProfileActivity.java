/*
 * Collects a three-part profile (name, age, address) one question at a time, keeping answers in
 * values and speaking each one back for a yes/redo confirmation before moving on. The confirming
 * flag switches between two button sets, done/repeat and yes/redo, and makes typing and question
 * actions do nothing while an answer is being confirmed. Speech completion callbacks drive the
 * flow: the keyboard opens only after a question has been spoken. The activity finishes with
 * RESULT_OK only after the final summary has been spoken. Nothing is written to Prefs until the
 * last answer is confirmed.
 */
package app.talrotec.voiceassist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.talrotec.voiceassist.core.Profile;

/**
 * Conversational profile collection: the user answers one question at a time
 * (keyboard or the keyboard's microphone), and every answer is read back for
 * confirmation before moving on.
 */
public class ProfileActivity extends Activity {

    static final String EXTRA_EDIT = "edit";

    /**
     * Step numbers double as indexes into PROMPT, TITLE, HINT and values, so STEP_COUNT has to
     * match the length of each array.
     */
    private static final int STEP_NAME = 0;
    private static final int STEP_AGE = 1;
    private static final int STEP_ADDR = 2;
    private static final int STEP_COUNT = 3; // name, age, address

    private static final String[] PROMPT = {
            "اكتب اسمك ثلاثي: الاسم، واسم الأب، واسم الجد. مثال: أحمد محمد علي.",
            "اكتب سنّك أو قوله. مثال: خمسة وتلاتين، أو 35.",
            "اكتب عنوانك: المحافظة والحي والشارع. مثال: الجيزة، الهرم، شارع العشرين."
    };
    private static final String[] TITLE = {
            "اسمك الثلاثي", "سنّك", "عنوانك"
    };
    private static final String[] HINT = {
            "أحمد محمد علي",
            "35 أو خمسة وتلاتين",
            "الجيزة، الهرم، شارع العشرين"
    };

    /**
     * Holds cleaned answers by step, including ones that are typed but not yet confirmed; a null
     * entry shows as an empty box.
     */
    private final String[] values = new String[STEP_COUNT];
    private int step = STEP_NAME;

    private TextView status;
    private EditText input;
    private Button done, repeat, yes, redo;

    private Speaker sp;
    /**
     * True from askConfirm until yes or redo is pressed; while it is set, onDone and speakQuestion
     * return without acting.
     */
    private boolean confirming;

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        sp = Speaker.get(this);
        // Resize the layout when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Prefilled from stored data, so editing an existing profile reopens each question with
        // the saved answer.
        values[STEP_NAME] = Prefs.profileName(this);
        values[STEP_AGE] = Prefs.profileAge(this);
        values[STEP_ADDR] = Prefs.profileAddress(this);

        LinearLayout root = Ui.screen(this);
        Ui.text(this, root, "👤  بياناتك", 38, true);

        String intro = "سؤال واحد كل مرة. اكتب بالكيبورد، أو بالميكروفون اللي "
                + "على الكيبورد. وبعد ما تخلص هقرا لك اللي كتبته وأسألك لو صح. "
                + "البيانات بتتحفظ على تليفونك بس، ومش بتطلع لأي مكان.";
        Ui.text(this, root, intro, 26, false);

        status = Ui.text(this, root, "", 30, false);

        input = new EditText(this);
        input.setTextSize(32f);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF9E9E9E);
        input.setBackgroundColor(0xFF1A1A1A);
        input.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning true consumes the keyboard's done action, so it acts exactly like the done
        // button and is ignored during confirmation.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (!confirming) onDone();
            return true;
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        root.addView(input, lp);

        done = Ui.button(this, root, "✅  تم", v -> onDone());
        repeat = Ui.button(this, root, "🔊  اسمع السؤال تاني", v -> speakQuestion());
        yes = Ui.colored(this, root, "✅  أيوه، صح",
                0xFF00C853, Color.BLACK, v -> onYes());
        // Reopens the same step; values[step] already holds the answer just entered, so it
        // reappears selected and ready to overwrite.
        redo = Ui.button(this, root, "✏️  لأ، أكتب تاني", v -> {
            confirming = false;
            showStep(step);
        });
        Ui.button(this, root, "⬅️  رجوع", v -> finish());

        // Always starts at the name step, even when stored values exist.
        showStep(STEP_NAME);
    }

    private void showStep(int s) {
        step = s;
        confirming = false;
        // The input type is reset on every step, so the age step also uses plain text input and
        // accepts answers written as words.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(HINT[s]);
        input.setContentDescription(PROMPT[s]);
        String current = values[s] == null ? "" : values[s];
        input.setText(current);
        // Selecting an existing answer lets the first keystroke replace it instead of appending to
        // it.
        if (!current.isEmpty()) input.selectAll();
        input.setEnabled(true);
        done.setVisibility(View.VISIBLE);
        repeat.setVisibility(View.VISIBLE);
        yes.setVisibility(View.GONE);
        redo.setVisibility(View.GONE);
        // Question first, then the cursor lands in the box.
        speakQuestion();
    }

    /** Speaks the current question and ends with the cursor in the box. */
    private void speakQuestion() {
        // The repeat button is hidden during confirmation anyway; this guard also covers calls
        // from showStep and any other path.
        if (confirming) return;
        String draft = input.getText().toString().trim();
        String speak = PROMPT[step];
        if (!draft.isEmpty()) {
            // Appending the current draft lets a user who cannot see the box hear what is already
            // typed.
            speak += " اللي مكتوب دلوقتي: " + draft;
        }
        status.setText(speak);
        // Urgent flushes any speech still queued; focusInput runs only when this utterance ends,
        // or right away if the engine has failed.
        sp.speak(speak, this::focusInput, true);
    }

    private void focusInput() {
        // The speech callback can arrive after the user has left the screen, when focusing the
        // view would be pointless.
        if (isFinishing() || isDestroyed()) return;
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    private void onDone() {
        if (confirming) return;
        String raw = Profile.clean(input.getText().toString());
        if (raw.isEmpty()) {
            sayAgain("مفيش حاجة مكتوبة. " + PROMPT[step]);
            return;
        }
        // Only the age is normalized: if parseAge yields 35 for the typed text, the stored answer
        // becomes "35"; a null result keeps the user on this step.
        if (step == STEP_AGE) {
            Integer age = Profile.parseAge(raw);
            if (age == null) {
                sayAgain("السن لازم يكون أرقام من 1 لـ 120. مثال 35. اكتب تاني.");
                return;
            }
            raw = String.valueOf(age);
        }
        // Stored before confirmation, so pressing redo shows this cleaned form rather than the raw
        // text.
        values[step] = raw;
        askConfirm();
    }

    private void sayAgain(String msg) {
        status.setText(msg);
        sp.speak(msg, this::focusInput, true);
    }

    private void askConfirm() {
        confirming = true;
        hideKeyboard();
        input.setEnabled(false); // stops typing, still readable aloud
        done.setVisibility(View.GONE);
        repeat.setVisibility(View.GONE);
        yes.setVisibility(View.VISIBLE);
        redo.setVisibility(View.VISIBLE);
        // Posted to the yes button so the announcement runs after the visibility changes above
        // have been applied.
        if (A11y.screenReaderOn(this)) {
            yes.post(() -> yes.announceForAccessibility(
                    "في زرارين تحت: أيوه صح، ولا أكتب تاني."));
        }
        StringBuilder c = new StringBuilder()
                .append(TITLE[step]).append(": ").append(values[step]).append(". ");
        // The short-name note is added only on the name step, and it warns without blocking the
        // answer.
        if (step == STEP_NAME && Profile.nameLooksShort(values[step])) {
            // one honest, kind push toward the full name
            c.append("ده كلمة واحدة. لو ده اسمك الكامل مفيش مشكلة، بس "
                    + "الأفضل الاسم ثلاثي. ");
        }
        c.append("صح كده؟ دوس الزرار الأخضر لو صح، أو الأصفر لو عايز "
                + "تكتبه تاني.");
        status.setText(c.toString());
        // No completion callback is passed, so focus stays off the box until yes or redo is
        // pressed.
        sp.speak(c.toString(), null, true);
    }

    private void onYes() {
        confirming = false;
        // With three steps, steps 0 and 1 advance to the next question, and confirming step 2
        // saves.
        if (step < STEP_COUNT - 1) {
            showStep(step + 1);
        } else {
            save();
        }
    }

    private void save() {
        // All three answers are saved together here; leaving earlier through the back button
        // discards every new answer.
        Prefs.setProfile(this, values[STEP_NAME], values[STEP_AGE], values[STEP_ADDR]);
        String callName = Profile.callName(values[STEP_NAME]);
        String userName = Prefs.userName(this).trim();
        // A name the user already gave takes priority over the profile name.
        String explain = userName.isEmpty()
                ? "من دلوقتي هقولك يا " + callName + " في الرسايل والتنبيهات والساعة."
                : "الاسم اللي قلته قبل كده، " + userName + "، هو اللي بستخدمه.";
        String msg = "حفظت بياناتك على تليفونك. "
                + Profile.summary(values[STEP_NAME], values[STEP_AGE], values[STEP_ADDR])
                + " " + explain
                + " تقدر تعدّل بياناتك في أي وقت من شاشة العيلة: "
                + "اضغط ضغطة طويلة على الشاشة الرئيسية.";
        // Hiding every flow button while the summary is spoken prevents a second save; only the
        // back button stays.
        done.setVisibility(View.GONE);
        repeat.setVisibility(View.GONE);
        yes.setVisibility(View.GONE);
        redo.setVisibility(View.GONE);
        status.setText(msg);
        // If the engine has failed, this runs immediately, so the screen still closes.
        sp.speak(msg, () -> {
            if (isFinishing() || isDestroyed()) return;
            setResult(RESULT_OK, new Intent());
            finish();
        }, true);
    }

    @Override
    protected void onDestroy() {
        // Speaker.get returns one shared instance, so this stops whatever it is currently saying,
        // not just this screen's speech.
        sp.stop();
        super.onDestroy();
    }
}
