package app.talrotec.voiceassist;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.talrotec.voiceassist.core.BatterySpeech;
import app.talrotec.voiceassist.core.CommandParser;
import app.talrotec.voiceassist.core.ContactMatcher;
import app.talrotec.voiceassist.core.Dates;
import app.talrotec.voiceassist.core.PhoneNumber;
import app.talrotec.voiceassist.core.Profile;
import app.talrotec.voiceassist.core.TimeParser;
import app.talrotec.voiceassist.core.YesNo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The voice screen. Strict state machine: one thing at a time.
 *
 * Only one recognizer prompt (EXTRA_PROMPT, no say-then-prompt);
 * unanswered questions fall back to visible yes/no buttons.
 */
public class VoiceActivity extends Activity {

    /**
     * This request code tells `onActivityResult` which results belong to the recognizer.
     */
    private static final int REQ_SPEECH = 77;

    /** Full listing of supported commands, spoken for the help command and the help button. */
    static final String HELP_TEXT =
            "أقدر أعمل حاجات كتير. "
            + "قول: اقرا الرسايل. أو: رد، وبعدها الرد. "
            + "أو: الساعة كام. أو: تاريخ النهارده. أو: البطارية كام. "
            + "أو: نبهني بعد نص ساعة، أو نبهني الساعة خمسة ونص. "
            + "أو: كلّم، وبعدها اسم الشخص. أو: ابعت رسالة، وبعدها الاسم والرسالة. "
            + "أو: افتح، وبعدها اسم التطبيق، زي افتح يوتيوب. "
            + "أو: اقرا الشاشة. "
            + "أو: مين بعتلي على الواتساب. "
            + "أو: بياناتي، علشان أقولك اسمك وسنك وعنوانك. "
            + "أو: اسمي، وبعدها اسمك، علشان أناديك بيه. "
            + "أو: قفل القراءة، أو شغل القراءة. "
            + "أو: كرر، علشان أعيد آخر حاجة قلتها. "
            + "أو: اسكت، علشان أوقف الكلام. "
            + "وكل اتصال أو رسالة بسألك تأكيد قبل ما تتنفذ. "
            + "ولو مسمعتش أمرك، دوس في أي حتة على الشاشة وأنا هعيد السؤال.";

    /**
     * `COMMAND` is the only stage without a silence reprompt. Every other stage is waiting for an
     * answer to a question.
     */
    private enum Stage { CONFIRM_REPLY, ASK_REPLY, SUGGEST, COMMAND, CONFIRM_CALL, ASK_MESSAGE, CONFIRM_SEND }

    private Stage stage = Stage.COMMAND;
    private TextView status;
    private Button talk, yes, no;
    private Speaker speaker;

    private String lastSpoken; // most recent sentence spoken — repeat target
    private CommandParser.Command suggested;
    private int retries;
    private boolean confirmRetried; // one retry on "yes/no" before showing buttons

    /** True while text-to-speech is talking. */
    private boolean speaking;

    /**
     * Reprompts after silence in a question state, so silence does not dead-end
     * the dialogue. After two, explicit buttons only.
     */
    private int repromptCount;

    /**
     * The reprompt updates views, so it is posted on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted only by `say` in question stages, and cancelled whenever an answer, a tap or a new
     * command arrives.
     */
    private final Runnable reprompt = () -> {
        if (isFinishing() || isDestroyed() || speaking) return;
        if (stage == Stage.COMMAND) return; // open mic — no reprompt
        // While the recognizer's own screen or a permission dialog is on top, this window has no
        // focus. The reprompt then does nothing rather than speaking over it.
        if (!hasWindowFocus()) return; // don't listen behind dialogs / permission prompts
        // `repromptCount` only grows here and is reset by `startCommand` and `dispatchStage`. So a
        // question is repeated at most twice, and the third silent timeout switches to the
        // buttons, or to a tap where the answer is free text.
        if (repromptCount >= 2) {
            // A message or reply to dictate can't be answered by a button: it asks for a tap.
            boolean buttons = yesNoStage();
            showButtons(buttons);
            lastSpoken = buttons ? "مش سامعك. دوس الزرار الأخضر لو موافق، أو الأحمر للإلغاء."
                    : "مسمعتش. دوس في أي حتة على الشاشة وقول تاني.";
            status.setText(lastSpoken);
            // This speaks through `speaker` directly instead of `say`. `say` would post the
            // reprompt again and keep looping. Here the dialogue stops and waits for the buttons or
            // a tap.
            speaking = true;
            speaker.speak(lastSpoken, () -> speaking = false, true);
            return;
        }
        repromptCount++;
        if (lastSpoken != null) say(lastSpoken, this::listen);
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        speaker = Speaker.get(this);
        LinearLayout root = Ui.screen(this);
        Ui.text(this, root, "🎤  عيوني", 38, true);
        status = Ui.text(this, root, "جاهز", 30, false);

        talk = Ui.button(this, root, "🎤  اتكلم من جديد", v -> startCommand());
        talk.setMinHeight(Ui.dp(this, 180));
        // Touch-first fallback: explicit answers, one tap, no ambiguity.
        yes = Ui.colored(this, root, "✅  أيوه", 0xFF00C853, Ui.BLACK,
                v -> onButtonAnswer("أيوه"));
        no = Ui.colored(this, root, "❌  لا", Ui.RED_BTN, Ui.WHITE,
                v -> onButtonAnswer("لا"));
        yes.setVisibility(View.GONE);
        no.setVisibility(View.GONE);

        Ui.button(this, root, "🔁  كرر آخر حاجة", v -> repeatLast());
        Ui.button(this, root, "❓  الأوامر اللي أعرفها", v -> say(HELP_TEXT, null));
        Ui.button(this, root, "⬅️  رجوع", v -> finish());

        // Tap anywhere on the screen: stop speech, talk again, or repeat the question.
        ((View) root.getParent()).setOnClickListener(v -> onScreenTap());

        startCommand();
    }

    @Override protected void onDestroy() {
        // The pending reprompt is removed so it cannot fire and touch views after destroy.
        handler.removeCallbacks(reprompt);
        speaker.stop();
        super.onDestroy();
    }

    /** Say something, remembering it for "repeat last". */
    private void say(String s, Runnable onDone) {
        lastSpoken = s;
        speaking = true;
        status.setText(s);
        handler.removeCallbacks(reprompt);
        // The silence timer is armed only when the stage is already a question stage at the moment
        // of speaking. Callers must set `stage` before calling `say`, or no reprompt is scheduled.
        // The 15000 ms count starts when speech begins, not when it ends.
        if (stage != Stage.COMMAND) handler.postDelayed(reprompt, 15000); // silence → repeat
        speaker.speak(s, () -> {
            speaking = false;
            // Nothing continues after the activity starts finishing, so a late callback cannot
            // launch the recognizer on a dead screen.
            if (!isFinishing() && !isDestroyed() && onDone != null) onDone.run();
        }, true);
    }

    /** Tap anywhere: during speech = stop; otherwise = talk again (or repeat in question stages). */
    private void onScreenTap() {
        if (speaking) {
            speaker.stop();
            speaking = false;
            status.setText("وقفت الكلام.");
            Ui.haptic(this, 30);
            return;
        }
        if (stage != Stage.COMMAND) {
            // Question waiting for an answer — tap repeats it rather than opening the mic.
            repeatLast();
        } else {
            startCommand();
        }
    }

    private void repeatLast() {
        if (lastSpoken == null || lastSpoken.trim().isEmpty()) {
            say("مفيش حاجة أكررها.", null);
            return;
        }
        // In a question stage the repeated question reopens the microphone. In the command stage
        // it only speaks.
        say(lastSpoken, stage != Stage.COMMAND ? this::listen : null);
    }

    private void showButtons(boolean on) {
        yes.setVisibility(on ? View.VISIBLE : View.GONE);
        no.setVisibility(on ? View.VISIBLE : View.GONE);
        // The focus request is posted so it runs after the buttons have become visible and been
        // laid out.
        if (on && A11y.screenReaderOn(this)) {
            // Move focus into the fallback so TalkBack users land on it immediately.
            yes.post(() -> {
                yes.requestFocus();
                yes.announceForAccessibility("في زرارين تحت الشاشة: أيوه، ولا.");
            });
        }
    }

    /**
     * The button labels are routed through `dispatchStage` as if spoken, so `YesNo.parse` must
     * read them as YES and NO.
     */
    private void onButtonAnswer(String answer) {
        showButtons(false);
        speaker.stop(); // don't let a pending prompt talk over the tap
        handler.removeCallbacks(reprompt);
        dispatchStage(answer);
    }

    private void startCommand() {
        handler.removeCallbacks(reprompt);
        repromptCount = 0;
        showButtons(false);
        suggested = null;
        stage = Stage.COMMAND;
        retries = 0;
        confirmRetried = false;
        // New command = new thread. A pending confirmation must never survive into it.
        target = null;
        pendingMessage = null;
        // The prompt is not what "كرر" repeats: the sentence before it stays the repeat target.
        String before = lastSpoken;
        say("اتفضل.", this::listen);
        lastSpoken = before;
    }

    private void listen() {
        Ui.haptic(this, 20);
        // Speech is stopped before the microphone opens, so the recognizer never hears the app's
        // own voice.
        speaker.stop(); // only ever one voice
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلم"); // the ONE prompt, on the mic itself
        try {
            startActivityForResult(i, REQ_SPEECH);
        } catch (ActivityNotFoundException e) {
            say("جهازك مفيهوش خدمة التعرف على الكلام. ثبّت تطبيق جوجل.", null);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SPEECH) return;
        // A cancelled recognizer, a non-OK result or a missing intent all leave `nbest` null. That
        // takes the same "nothing heard" path as a list of blank hypotheses.
        ArrayList<String> nbest = (res == RESULT_OK && data != null)
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        String said = null;
        if (nbest != null) {
            // In the command stage `said` first takes the top non-blank hypothesis as a fallback.
            // It is then replaced only by the first hypothesis that parses to a known command.
            // Question stages keep the first non-blank hypothesis, because any wording is a valid
            // answer there.
            for (String hyp : nbest) {
                if (hyp == null || hyp.trim().isEmpty()) continue;
                if (said == null) said = hyp.trim(); // top-1 fallback
                if (stage != Stage.COMMAND) {
                    said = hyp.trim(); // question states take whatever was heard
                    break;
                }
                // Command stage: prefer the first hypothesis that parses.
                if (CommandParser.parse(hyp).type != CommandParser.Type.UNKNOWN) {
                    said = hyp.trim();
                    break;
                }
            }
        }
        if (said != null && !said.trim().isEmpty()) {
            if (stage != Stage.COMMAND) retries = 0;
            status.setText("سمعت: " + said);
            dispatchStage(said);
            return;
        }
        // Nothing heard: retry once, then fall back to buttons or a tap.
        boolean sentenceStage = yesNoStage();
        // A miss is retried once by voice. On the second miss, yes/no stages show the buttons.
        // Free-text stages (`COMMAND`, `ASK_REPLY`, `ASK_MESSAGE`) cannot be answered by a button,
        // so they ask for a tap on the screen instead. A new stage starts `retries` at 0, and in
        // question stages hearing anything resets it; in the command stage misses and sentences not
        // understood add up until a new command or question starts.
        retries++;
        if (retries < 2) {
            say("مسمعتش، قول تاني.", this::listen);
        } else if (sentenceStage) {
            showButtons(true); // touch fallback
            say("مش سامعك. دوس الزرار الأخضر لو موافق، أو الأحمر للإلغاء.", null);
        } else {
            say("مسمعتش. دوس في أي حتة على الشاشة وقول تاني.", null);
        }
    }

    /** A question that a yes or a no answers, so the buttons can answer it too. */
    private boolean yesNoStage() {
        return stage == Stage.CONFIRM_REPLY || stage == Stage.CONFIRM_CALL
                || stage == Stage.CONFIRM_SEND || stage == Stage.SUGGEST;
    }

    /** Route heard speech by stage. */
    private void dispatchStage(String said) {
        handler.removeCallbacks(reprompt); // answer came in — cancel silence-reprompt
        repromptCount = 0;
        Stage before = stage;
        switch (stage) {
            case CONFIRM_REPLY: handleConfirmReply(said); break;
            case CONFIRM_CALL: handleConfirmCall(said); break;
            case CONFIRM_SEND: handleConfirmSend(said); break;
            // The answer is trimmed before it is stored and read back for confirmation.
            case ASK_REPLY: pendingReply = said.trim(); askConfirmReply(); break;
            case ASK_MESSAGE: pendingMessage = said.trim(); askConfirmSend(); break;
            case SUGGEST: handleSuggest(said); break;
            default: handleCommand(said); break;
        }
        if (stage != before) retries = 0; // each question starts its own count
    }

    private void handleCommand(String said) {
        CommandParser.Command cmd = CommandParser.parse(said);
        switch (cmd.type) {
            case STOP: speaker.stop(); speaking = false; status.setText("وقفت الكلام."); Ui.haptic(this, 30); break;
            case REPEAT: repeatLast(); break;

            case READ_SCREEN:
                if (!VolumeKeyService.isRunning()) {
                    say("محتاج تفعّل خدمة عيوني من شاشة العيلة علشان أقرا الشاشة.", null);
                } else {
                    // `finish` runs only after "حاضر." has been spoken. The 1800 ms delay gives
                    // this activity time to leave before the screen is read.
                    say("حاضر.", () -> {
                        // Read the screen shortly, once this activity is gone.
                        VolumeKeyService.readScreenSoon(1800);
                        finish();
                    });
                }
                break;

            case TIME_NOW: {
                Calendar cal = Calendar.getInstance();
                String name = Prefs.callName(this);
                // An empty call name drops the greeting entirely. A name produces a prefix of
                // "يا", the name and an Arabic comma before the time.
                String hi = name.isEmpty() ? "" : "يا " + name + "، ";
                say(hi + TimeParser.spokenClock(cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE)) + ".", null);
                break;
            }
            case HELP: say(HELP_TEXT, null); break;
            case SETUP:
                say("بفتح شاشة العيلة.", null);
                startActivity(new Intent(this, SetupActivity.class));
                break;
            case REMIND: handleRemind(cmd); break;
            case BATTERY: {
                // `pct` stays -1 if the battery service is missing or throws. That value is still
                // passed to `BatterySpeech`.
                int pct = -1;
                boolean charging = false;
                try {
                    BatteryManager bm =
                            (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                    if (bm != null) pct = bm.getIntProperty(
                            BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // A null receiver returns the sticky battery broadcast without registering
                    // anything, so there is nothing to unregister later.
                    Intent bat = registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (bat != null) {
                        int st = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        // A full battery on the charger counts as charging.
                        charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                                || st == BatteryManager.BATTERY_STATUS_FULL;
                    }
                } catch (Exception ignored) {}
                say(BatterySpeech.speech(pct, charging), null);
                break;
            }
            case DATE: {
                Calendar cal = Calendar.getInstance();
                // `Calendar.MONTH` is 0-based, so 1 is added; January gives 1. `DAY_OF_WEEK` runs
                // from 1 (Sunday) to 7, so 1 is subtracted; Sunday gives 0 and Saturday gives 6.
                say(Dates.spokenDate(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.DAY_OF_WEEK) - 1), null);
                break;
            }
            case PROFILE:
                if (!Prefs.profileDone(this)) {
                    say("لسه مفيش بيانات محفوظة. قول إعدادات العيلة، أو من الشاشة الرئيسية اكتب بياناتك.", null);
                } else {
                    say(Profile.summary(Prefs.profileName(this), Prefs.profileAge(this),
                                    Prefs.profileAddress(this))
                            + " تقدر تعدّلها من شاشة العيلة: ضغطة طويلة على الشاشة الرئيسية.", null);
                }
                break;
            case READ_ON: Prefs.setReadEnabled(this, true); say("قراءة الإشعارات شغالة.", null); break;
            case READ_OFF: Prefs.setReadEnabled(this, false); say("قراءة الإشعارات اتقفلت. قول شغل القراءة لما تحب.", null); break;
            case REPLY:
                // Active thread: the last notification we announced. No contact lookup.
                ReplyStore.Target rt = ReplyStore.last();
                if (rt == null) {
                    say("مفيش رسالة أرد عليها. قول اقرا الرسايل الأول.", null);
                } else if (cmd.message == null) {
                    pendingReply = null;
                    stage = Stage.ASK_REPLY;
                    say("قول الرد على " + rt.sender + ".", this::listen);
                } else {
                    pendingReply = cmd.message;
                    askConfirmReply();
                }
                break;
            case SET_NAME:
                if (cmd.name == null) {
                    say("مسمعتش اسمك. قول اسمي وبعدها اسمك.", this::listen);
                } else {
                    Prefs.setUserName(this, cmd.name);
                    say("تمام يا " + cmd.name + ". هناديك كده في أي رسالة." +
                            (Prefs.profileDone(this) ? " وده بيغلب الاسم اللي في بياناتك." : ""), null);
                }
                break;
            case READ_LAST:
                // SMS comes from the inbox; other apps from the notification log.
                if (cmd.app == CommandParser.App.SMS) say(SmsReader.lastMessageSpeech(this), null);
                else readFromLog(cmd.app, 1);
                break;
            case READ_NEW: readNew(); break;
            case WHO_SENT: readFromLog(cmd.app, 5); break;

            case OPEN_APP: {
                // Auto-reading depends on the returned sentence starting with that exact word. If
                // `AppOpener`'s wording changes, the screen is no longer read.
                String result = AppOpener.open(this, cmd.name);
                // Open, then speak the screen once the app has settled.
                // Only auto-reads if the app was really found.
                if ("read".equals(cmd.message) && result.startsWith("بفتح")) {
                    if (VolumeKeyService.isRunning()) {
                        VolumeKeyService.readScreenSoon(5000);
                        result = result + " وهقرا لك اللي على الشاشة.";
                    } else {
                        result = result + " ومحتاج تفعّل خدمة عيوني من شاشة العيلة علشان أقرا الشاشة.";
                    }
                }
                say(result, null);
                break;
            }

            case CALL:
                ContactMatcher.Entry c = resolve(cmd);
                if (c == null) break;
                target = c;
                // The stage is set before `say` so the silence reprompt gets armed for this
                // confirmation.
                stage = Stage.CONFIRM_CALL;
                confirmRetried = false;
                say("هتصل بـ " + c.name + ". أيوه ولا لا؟", this::listen);
                break;

            case WHATSAPP_SEND:
                ContactMatcher.Entry w = resolve(cmd);
                if (w == null) break;
                target = w;
                pendingMessage = cmd.message;
                // When the command already carries the text, the `ASK_MESSAGE` step is skipped.
                if (pendingMessage == null) {
                    stage = Stage.ASK_MESSAGE;
                    say("قول الرسالة اللي عايز تبعتها لـ " + w.name + ".", this::listen);
                } else {
                    askConfirmSend();
                }
                break;

            case MESSENGER_SEND:
                // Sending on Messenger isn't supported: say so and point to what works.
                say("إرسال رسايل ماسنجر مش متاح في النسخة دي. أقدر أقرا لك اللي بيوصلك منه، وأبعت على واتساب.", null);
                break;

            default: {
                String raw = cmd.raw;
                // Not understood, but it mentions messages: offer to read the last one.
                CommandParser.Command hint = null;
                // Only text mentioning messages gets a suggestion. Either spelling of WhatsApp
                // selects it, and anything else falls back to SMS.
                if (raw.contains("رساله") || raw.contains("رسايل")) {
                    hint = new CommandParser.Command();
                    hint.type = CommandParser.Type.READ_LAST;
                    hint.app = raw.contains("واتس") || raw.contains("وتس")
                            ? CommandParser.App.WHATSAPP : CommandParser.App.SMS;
                }
                if (hint != null) {
                    suggested = hint;
                    stage = Stage.SUGGEST;
                    confirmRetried = false;
                    say("مسمعتش بالظبط. تقصد اقرا آخر رسالة؟ قول أيوه أو لا.", this::listen);
                } else {
                    retries++;
                    if (retries < 3) {
                        say("مسمعتش، قول تاني. تقدر تقول: كلّم واسم، أو ابعت رسالة، أو افتح تطبيق، أو نبهني.", this::listen);
                    } else {
                        say("مش قادر أفهم. دوس على الزرار الكبير وجرّب تاني.", null);
                    }
                }
                break;
            }
        }
    }

    /** Confirm the suggested command with "yes"; "no" goes back to a fresh listen. */
    private void handleSuggest(String said) {
        YesNo.Answer a = YesNo.parse(said);
        if (a == YesNo.Answer.YES && suggested != null) {
            // The stage goes back to `COMMAND` before speaking, so the read-out or the new listen
            // does not arm a question reprompt.
            stage = Stage.COMMAND;
            if (suggested.app == CommandParser.App.SMS) say(SmsReader.lastMessageSpeech(this), null);
            else readFromLog(suggested.app, 1);
        } else if (a == YesNo.Answer.NO) {
            stage = Stage.COMMAND;
            say("طيب. قول الأمر تاني.", this::listen);
        } else if (!confirmRetried) {
            confirmRetried = true;
            say("قول أيوه أو لا.", this::listen);
        } else {
            showButtons(true);
            say("دوس الزرار الأخضر لو موافق، أو الأحمر لو لا.", null);
        }
    }

    /** "نبهني بعد نص ساعة" / "نبهني الساعة خمسة ونص" — set a spoken alarm. */
    private void handleRemind(CommandParser.Command cmd) {
        Calendar now = Calendar.getInstance();
        TimeParser.Result r = TimeParser.parse(cmd.raw,
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        if (r == null) {
            retries++;
            if (retries < 3) say("مفهمتش الوقت. قول مثلا: نبهني بعد نص ساعة، أو نبهني الساعة خمسة ونص.", this::listen);
            else say("مفهمتش الوقت. جرّب تاني من الأول.", null);
            return;
        }
        // A null result means the time was not understood and is retried. A non-null `error` is a
        // sentence to speak as is, with no retry.
        if (r.error != null) { say(r.error, null); return; }
        long triggerAt;
        if (r.timer) {
            // The multiplication is done in `long` (`1000L`), so a large seconds value cannot
            // overflow `int` arithmetic.
            triggerAt = System.currentTimeMillis() + r.seconds * 1000L;
        } else {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, r.hour);
            c.set(Calendar.MINUTE, r.minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // A clock time at or before now is moved to tomorrow. At 17:40, asking for 17:30 fires
            // tomorrow at 17:30. Asking for 17:40 itself also moves to tomorrow, because seconds
            // are zeroed and the comparison is `<=`.
            if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
            triggerAt = c.getTimeInMillis();
        }
        if (AlarmScheduler.schedule(this, triggerAt)) {
            say("ظبطت تنبيه " + r.spoken + ". هقولك اسمك والساعة.", null);
        } else {
            say("معرفتش أظبط التنبيه.", null);
        }
    }

    /**
     * All notifications that arrived since the last read pass,
     * read oldest first.
     */
    private void readNew() {
        long since = Prefs.lastReadTime(this);
        ArrayList<NotifLog.Entry> fresh = new ArrayList<>();
        for (NotifLog.Entry e : NotifLog.recent(this, CommandParser.App.ANY, 20)) {
            if (e.time > since) fresh.add(e); // newest first
        }
        if (fresh.isEmpty()) {
            say("مفيش رسايل جديدة.", null);
            return;
        }
        int total = fresh.size();
        // `NotifLog.recent` returns newest first, and only its 20 newest entries are considered,
        // so `total` is at most 20. For example, with 11 fresh entries the loop reads indices 7
        // down to 0, oldest of the eight first, then says 3 older ones were not read.
        int take = Math.min(total, 8); // cap a single read; rest is "left"
        StringBuilder sb = new StringBuilder("عندك ")
                .append(total == 1 ? "رسالة جديدة واحدة" : (total + " رسايل جديدة"))
                .append(". ");
        // Oldest-unread first (chronological conversation flow).
        for (int i = take - 1; i >= 0; i--) {
            // Iterating backwards is what gives the oldest-first order, since `fresh` keeps the
            // newest-first order of the log.
            NotifLog.Entry e = fresh.get(i);
            // Bodies longer than 300 characters are cut to 300 and followed by "...", which keeps
            // one long message from dominating the read.
            String txt = e.text.length() > 300 ? e.text.substring(0, 300) + "..." : e.text;
            sb.append("من ").append(e.sender.isEmpty() ? "مجهول" : e.sender)
              .append(" على ").append(NotifLog.appLabel(e.app)).append(": ")
              .append(txt).append(". ");
        }
        if (total > take) sb.append("وفيه ").append(total - take).append(" أقدم ماتقراش. ");
        // Advance the read pointer to the newest read and prime the REPLY thread.
        Prefs.setLastReadTime(this, fresh.get(0).time);
        // Only the newest entry becomes the reply target. `ReplyStore.last()` is checked
        // afterwards, so the reply hint is spoken only if that entry could actually be marked.
        ReplyStore.markLast(fresh.get(0).key);
        if (ReplyStore.last() != null)
            sb.append("لو عايز ترد على آخر رسالة، قول رد وبعدها الرد.");
        say(sb.toString(), null);
    }

    // Pending reply awaiting confirmation.
    private String pendingReply;

    /** Confirm + send a reply to the active thread (the last read message). */
    private void askConfirmReply() {
        ReplyStore.Target t = ReplyStore.last();
        if (t == null) {
            say("مفيش رسالة أرد عليها دلوقتي. قول اقرا الرسايل الأول.", null);
            return;
        }
        stage = Stage.CONFIRM_REPLY;
        confirmRetried = false;
        say("هرد على " + t.sender + " على " + NotifLog.appLabel(t.app) + ": " + pendingReply + ". أبعت؟ أيوه ولا لا؟", this::listen);
    }

    private void handleConfirmReply(String said) {
        showButtons(false);
        YesNo.Answer a = YesNo.parse(said);
        if (a != YesNo.Answer.UNKNOWN) stage = Stage.COMMAND; // answered: back to commands
        if (a == YesNo.Answer.YES) {
            ReplyStore.Target t = ReplyStore.last();
            if (t != null && ReplyStore.send(this, t, pendingReply)) {
                say("بعتّ الرد على " + t.sender + ".", null);
            } else {
                say("معرفتش أبعت الرد. الإشعار مابقاش متاح. افتح المحادثة وردّ منها.", null);
            }
        } else if (a == YesNo.Answer.NO) {
            say("تمام، ألغيت.", null);
        } else if (!confirmRetried) {
            confirmRetried = true;
            say("مسمعتش. أبعت الرد؟ قول أيوه أو لا.", this::listen);
        } else {
            showButtons(true);
            say("دوس الزرار الأخضر لو موافق، أو الأحمر للإلغاء.", null);
        }
    }

    /**
     * Read/speak captured notifications for ONE app only — strictly from
     * the local notification log, not from chat history.
     */
    private void readFromLog(CommandParser.App app, int limit) {
        List<NotifLog.Entry> entries = NotifLog.recent(this, app, limit);
        String label = app == CommandParser.App.ANY ? "" : (" على " + NotifLog.appLabel(app));
        if (entries.isEmpty()) {
            say("مفيش رسايل وصلتني" + label + " من وقت ما شغّلت التطبيق. أنا بقرا الإشعارات بس، مش تاريخ المحادثات.", null);
            return;
        }
        if (limit == 1) {
            // Read the newest one in full.
            NotifLog.Entry e = entries.get(0);
            String who = e.sender.isEmpty() ? "" : ("من " + e.sender + ": ");
            say(who + e.text, null);
        } else {
            // Summary only — never dump all bodies. Deduped sender list.
            ArrayList<String> names = new ArrayList<>();
            for (NotifLog.Entry e : entries) {
                String n = e.sender.isEmpty() ? "مجهول" : e.sender;
                // Sender names are deduplicated and kept in the order they were first seen, newest
                // first.
                if (!names.contains(n)) names.add(n);
            }
            say("آخر الرسايل" + label + " جت من: " + join(names)
                    + ". لو عايزني أقرا آخر رسالة قول اقرا آخر رسالة"
                    + (app == CommandParser.App.ANY ? "" : (" على " + NotifLog.appLabel(app)))
                    + ".", null);
        }
    }

    /**
     * An empty list gives an empty string. The separator is the Arabic comma followed by a space.
     */
    private static String join(List<String> xs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) {
            if (i > 0) s.append("، ");
            s.append(xs.get(i));
        }
        return s.toString();
    }

    /** Resolve contact for a call/message; routes to the setup screen if contacts can't be loaded. */
    private ContactMatcher.Entry resolve(CommandParser.Command cmd) {
        if (cmd.name == null || cmd.name.isEmpty()) {
            say("مسمعتش الاسم. قول الأمر تاني.", this::listen);
            return null;
        }
        // Spoken number → use it directly, no contact lookup.
        if (PhoneNumber.looksLikeNumber(cmd.name)) {
            // Spoken digits bypass contacts; the same string is passed as both constructor
            // arguments.
            return new ContactMatcher.Entry(cmd.name, cmd.name);
        }
        List<ContactMatcher.Entry> contacts = ContactsRepo.loadCached(this);
        if (contacts == null) {
            say("مفيش صلاحية جهات الاتصال. هفتح شاشة العيلة، دوس الزرار الأصفر الكبير واختار سماح.",
                    () -> startActivity(new Intent(this, SetupActivity.class)));
            return null;
        }
        List<ContactMatcher.Entry> hits = ContactMatcher.match(contacts, cmd.name);
        if (hits.isEmpty() && cmd.altName != null)
            hits = ContactMatcher.match(contacts, cmd.altName);
        if (hits.isEmpty()) {
            say("ملقيتش حد اسمه " + cmd.name + " في جهات الاتصال.", null);
            return null;
        }
        List<String> distinctNames = ContactMatcher.distinctNames(hits);
        // Any ambiguity between different names stops here. For example, with 6 distinct names
        // only the first 4 are spoken.
        if (distinctNames.size() > 1) {
            // Never send by guessing — read up to 4 names, ask to be specific.
            List<String> first = distinctNames.size() > 4
                    ? distinctNames.subList(0, 4) : distinctNames;
            say("لقيت أكتر من اسم: " + join(first) + ". قول الاسم كامل.", null);
            return null;
        }
        // Reaching this point means every hit has the same name. The first entry is used even if
        // that name has several numbers.
        return hits.get(0);
    }

    private ContactMatcher.Entry target;
    private String pendingMessage;

    private void handleConfirmCall(String said) {
        showButtons(false);
        YesNo.Answer a = YesNo.parse(said);
        if (a != YesNo.Answer.UNKNOWN) stage = Stage.COMMAND; // answered: back to commands
        if (a == YesNo.Answer.YES) {
            // A confirmation can arrive with no usable target, for example after `startCommand`
            // cleared it. That case asks for the command again instead of dialling an empty
            // number.
            if (target == null || target.number == null || target.number.trim().isEmpty()) {
                say("مفيش رقم جاهز. قول الأمر تاني.", this::listen);
                return;
            }
            // Without `CALL_PHONE` the dialer opens with the number filled in and the user presses
            // call, so the flow still works when the permission is refused.
            boolean granted = checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED;
            Intent call = new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                    Uri.fromParts("tel", target.number, null));
            try {
                startActivity(call);
                say("بتصل بـ " + target.name + ".", null);
            } catch (Exception e) {
                // No handler or call refused: fall back, never crash.
                say("معرفتش أفتح الاتصال. اتصل من تطبيق التليفون.", null);
            }
        } else if (a == YesNo.Answer.NO) {
            say("تمام، ألغيت. دوس على الزرار الكبير لأمر جديد.", null);
        } else if (!confirmRetried) {
            confirmRetried = true;
            say("ماسمعتش. أتصل بـ " + target.name + "؟ قول أيوه أو لا.", this::listen);
        } else {
            showButtons(true);
            say("مش سامعك. دوس الزرار الأخضر لو موافق، أو الأحمر للإلغاء.", null);
        }
    }

    private void askConfirmSend() {
        stage = Stage.CONFIRM_SEND;
        confirmRetried = false;
        say("الرسالة: " + pendingMessage + ". أفتح واتساب وأجهزها لـ " + target.name + "؟ أيوه ولا لا؟", this::listen);
    }

    private void handleConfirmSend(String said) {
        showButtons(false);
        YesNo.Answer a = YesNo.parse(said);
        if (a != YesNo.Answer.UNKNOWN) stage = Stage.COMMAND; // answered: back to commands
        if (a == YesNo.Answer.YES) {
            // The message is checked again here because a blank or lost message must never produce
            // a link.
            if (target != null && pendingMessage != null && !pendingMessage.trim().isEmpty()) {
                // wa.me deep link: WhatsApp opens pre-addressed with the message
                // loaded; the user taps send.
                Uri wa = Uri.parse("https://wa.me/" + PhoneNumber.toWhatsApp(target.number, "20")
                        + "?text=" + Uri.encode(pendingMessage));
                // The number goes through `PhoneNumber.toWhatsApp` and the text through
                // `Uri.encode`, so spaces and Arabic letters survive in the query string.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, wa));
                    say("فتحت محادثة واتساب مع " + target.name + " والرسالة جاهزة. دوس زرار الإرسال جوه واتساب علشان تتبعت.", null);
                } catch (Exception e) {
                    say("معرفتش أفتح واتساب. اتأكد إنه متثبت.", null);
                }
                return;
            }
            say("الرسالة ضاعت. قول الأمر تاني.", this::listen);
        } else if (a == YesNo.Answer.NO) {
            say("تمام، ألغيت. دوس على الزرار الكبير لأمر جديد.", null);
        } else if (!confirmRetried) {
            confirmRetried = true;
            say("ماسمعتش. أجهز الرسالة لـ " + target.name + "؟ قول أيوه أو لا.", this::listen);
        } else {
            showButtons(true);
            say("مش سامعك. دوس الزرار الأخضر لو موافق، أو الأحمر للإلغاء.", null);
        }
    }
}
