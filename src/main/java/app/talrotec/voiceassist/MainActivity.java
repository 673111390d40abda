package app.talrotec.voiceassist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen: a tap anywhere talks, a long press opens the family screen. Starts the
 * background update check and the one-per-run update check.
 */
public class MainActivity extends Activity {
    private TextView hint;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.screen(this);
        Ui.text(this, root, "👁  عيوني", 38, true);
        hint = Ui.text(this, root, "", 28, false);
        Button talk = Ui.button(this, root, "🎤  دوس واتكلم", v -> talk());
        talk.setMinHeight(Ui.dp(this, 180));
        Ui.button(this, root, "👤  اكتب بياناتك", v ->
                startActivity(new Intent(this, ProfileActivity.class)));
        View.OnLongClickListener setup = v -> {
            startActivity(new Intent(this, SetupActivity.class));
            return true;
        };
        View screen = (View) root.getParent();
        screen.setOnClickListener(v -> talk());
        screen.setOnLongClickListener(setup);
        talk.setOnLongClickListener(setup);

        UpdateScheduler.schedule(this);
        UpdateChecker.check(this, info -> {
            if (info != null) UpdateChecker.show(this, info);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hint.setText(SetupActivity.complete(this)
                ? "دوس في أي حتة على الشاشة واتكلم."
                : "الإعداد لسه مخلصش: حد من العيلة يضغط ضغطة طويلة على الشاشة ويكمّل الخطوات.");
    }

    private void talk() {
        startActivity(new Intent(this, VoiceActivity.class));
    }
}
