package app.talrotec.voiceassist.core;

/** One spoken sentence for a message notification. */
public final class NotificationFormatter {
    private NotificationFormatter() {}

    /**
     * Which app, who sent it, the group when a conversation title is given, then the text, all
     * cleaned for speech; "" when there is no text to say.
     */
    public static String format(String appLabel, String sender, String conversation, String text) {
        String body = ArabicText.plainSpeech(text);
        if (body.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(ArabicText.plainSpeech(appLabel));
        String who = ArabicText.plainSpeech(sender);
        String group = ArabicText.plainSpeech(conversation);
        if (!who.isEmpty()) sb.append(" من ").append(who);
        if (!group.isEmpty() && !group.equals(who)) sb.append(" في ").append(group);
        return sb.append(": ").append(body).toString().trim();
    }
}
