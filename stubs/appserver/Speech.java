// Stand-in for the app's own server's text-to-speech endpoint (tts) and for AWS Polly
// (polly/voices, polly/speech): speech is synthesized for real by espeak-ng and served as WAV.
package appserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class Speech {
    private Speech() {}

    private static Set<String> espeakVoices;

    /** polly/voices: [{id, name, languageCode}] for the voices.tsv rows whose espeak-ng voice exists. */
    static AppServer.Reply voices(AppServer s) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("voices.tsv")))
            if (hasVoice(r.get("espeak")))
                out.add(Json.obj("id", r.get("id"), "name", r.get("name"), "languageCode", r.get("languageCode")));
        return AppServer.Reply.json(out);
    }

    /** polly/speech?text=..&voice=..(&format=mp3): the text in the named voice (also Text/VoiceId). */
    static AppServer.Reply polly(AppServer s, Map<String, String> p) throws IOException {
        String text = get(p, "text"), voice = get(p, "voice", "voiceid");
        if (text.isEmpty() || voice.isEmpty()) return AppServer.Reply.text(400, "text and voice required");
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("voices.tsv")))
            if (r.get("id").equalsIgnoreCase(voice)) return wav(variant(r.get("espeak"), r.get("gender")), text);
        return AppServer.Reply.text(400, "unknown voice " + voice);
    }

    /** tts (POST text, name, languageCode, ssmlGender): voice by name, else by language code. */
    static AppServer.Reply tts(AppServer s, Map<String, String> p) throws IOException {
        String text = get(p, "text"), name = get(p, "name"), code = get(p, "languageCode"), gender = get(p, "ssmlGender");
        if (text.isEmpty()) return AppServer.Reply.text(400, "text required");
        String voice = null;
        for (Map<String, String> r : Tsv.read(s.dataDir.resolve("voices.tsv"))) {
            boolean sameLang = r.get("languageCode").equalsIgnoreCase(code);
            if (r.get("id").equalsIgnoreCase(name) || (sameLang && r.get("gender").equalsIgnoreCase(gender))) {
                voice = r.get("espeak");
                break;
            }
            if (sameLang && voice == null) voice = r.get("espeak");
        }
        if (voice == null && !code.isEmpty())
            voice = hasVoice(code.toLowerCase()) ? code.toLowerCase() : code.toLowerCase().split("[-_]")[0];
        if (voice == null || !hasVoice(voice)) return AppServer.Reply.text(400, "no voice for " + name + " " + code);
        return wav(variant(voice, gender), text);
    }

    private static String variant(String voice, String gender) {
        return gender.equalsIgnoreCase("female") ? voice + "+f3" : voice;
    }

    private static String get(Map<String, String> p, String... names) {
        for (Map.Entry<String, String> e : p.entrySet())
            for (String n : names) if (e.getKey().equalsIgnoreCase(n)) return e.getValue().trim();
        return "";
    }

    /** Runs espeak-ng -v voice -w tmp.wav --stdin and answers the WAV bytes. */
    static AppServer.Reply wav(String voice, String text) throws IOException {
        Path tmp = Files.createTempFile("appserver-tts", ".wav");
        try {
            Process pr = new ProcessBuilder("espeak-ng", "-v", voice, "-w", tmp.toString(), "--stdin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = pr.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!pr.waitFor(30, TimeUnit.SECONDS)) {
                pr.destroyForcibly();
                return AppServer.Reply.text(500, "espeak-ng timed out");
            }
            if (pr.exitValue() != 0 || Files.size(tmp) == 0)
                return AppServer.Reply.text(500, "espeak-ng failed for voice " + voice);
            return new AppServer.Reply(200, "audio/wav", Files.readAllBytes(tmp));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AppServer.Reply.text(500, "interrupted");
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** True when `espeak-ng --voices` lists the voice (variant suffix "+x" ignored) by name or alias. */
    static synchronized boolean hasVoice(String voice) {
        if (espeakVoices == null) {
            espeakVoices = new HashSet<>();
            try {
                Process pr = new ProcessBuilder("espeak-ng", "--voices").redirectErrorStream(true).start();
                String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                pr.waitFor(10, TimeUnit.SECONDS);
                for (String line : out.split("\n")) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 2 || cols[0].equals("Pty")) continue;
                    espeakVoices.add(cols[1].toLowerCase());
                    for (int i = 5; i < cols.length; i++)           // "(en 3)" aliases
                        if (cols[i].startsWith("(")) espeakVoices.add(cols[i].substring(1).toLowerCase());
                }
            } catch (IOException | InterruptedException e) {
                // espeak-ng missing: no voices
            }
        }
        return espeakVoices.contains(voice.split("\\+")[0].toLowerCase());
    }
}
