/*
 * Part of the stand-in for the vendor's web service (see WebServiceStub): its fixed server
 * content (summary ranges, questionnaire), the plain stand-in numbers it computes from uploaded
 * record files, the GET pages (login, report login, online doctor, questionnaire) and the
 * /HEFile/ document folder (tiny generated PDFs, PNGs and zips of the PDFs).
 */
package webstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Content {
    /** The documents the FAQ/guide screens look up; every *.zip in /HEFile/ holds all of them. */
    static final String[] DOCS = {"info_tw.pdf", "info_en.pdf", "app_qsg_fora_tw.pdf", "app_qsg_fora_en.pdf",
            "osa_info_en.pdf", "hrv_info_en.pdf", "bhrv_info_tw.pdf", "bhrv_info_en.pdf", "app_feature_tw.pdf",
            "app_feature_en.pdf", "report_guide_tw.pdf", "report_guide_en.pdf"};

    // ---- server content ----

    static JsonArray ranges() {
        String[][] r = {
                {"sleep_avg_spo2", "green", "> 94", "正常", "Normal", "正常"},
                {"sleep_avg_spo2", "yellow", "90 ~ 94", "偏低", "Slightly low", "やや低い"},
                {"sleep_avg_spo2", "red", "< 90", "過低", "Low", "低い"},
                {"sleep_lowest_spo2", "green", "> 89", "正常", "Normal", "正常"},
                {"sleep_lowest_spo2", "yellow", "80 ~ 89", "偏低", "Slightly low", "やや低い"},
                {"sleep_lowest_spo2", "red", "< 80", "過低", "Low", "低い"},
                {"sleep_odi3", "green", "< 5", "正常", "Normal", "正常"},
                {"sleep_odi3", "yellow", "5 ~ 15", "輕度", "Mild", "軽度"},
                {"sleep_odi3", "red", "> 15", "中重度", "Moderate or severe", "中等度以上"},
                {"sleep_odi4", "green", "< 5", "正常", "Normal", "正常"},
                {"sleep_odi4", "yellow", "5 ~ 15", "輕度", "Mild", "軽度"},
                {"sleep_odi4", "red", "> 15", "中重度", "Moderate or severe", "中等度以上"},
                {"sleep_ct90", "green", "< 1", "正常", "Normal", "正常"},
                {"sleep_ct90", "yellow", "1 ~ 10", "注意", "Watch", "注意"},
                {"sleep_ct90", "red", "> 10", "過長", "Long time below 90%", "長い"},
                {"sleep_level", "L1", "--", "良好", "Good", "良好"},
                {"sleep_level", "L2", "--", "輕微", "Slight", "軽微"},
                {"sleep_level", "L3", "--", "注意", "Watch", "注意"},
                {"sleep_level", "L4", "--", "建議就醫", "See a doctor", "受診をおすすめ"},
                {"hrv_meanhr", "green", "60 ~ 100", "正常", "Normal", "正常"},
                {"hrv_meanhr", "yellow", "< 60", "偏慢", "Slow", "遅い"},
                {"hrv_meanhr", "red", "> 100", "偏快", "Fast", "速い"},
                {"hrv_lf", "green", "> 100", "正常", "Normal", "正常"},
                {"hrv_lf", "yellow", "< 100", "偏低", "Low", "低い"},
                {"hrv_hf", "green", "> 80", "正常", "Normal", "正常"},
                {"hrv_hf", "yellow", "< 80", "偏低", "Low", "低い"},
                {"hrv_lfhf", "green", "0.5 ~ 2", "平衡", "Balanced", "バランス良好"},
                {"hrv_lfhf", "yellow", "< 0.5", "副交感偏高", "Parasympathetic high", "副交感優位"},
                {"hrv_lfhf", "red", "> 2", "交感偏高", "Sympathetic high", "交感優位"},
                {"bhrv_coherence", "green", "60 ~ 100", "良好", "Good", "良好"},
                {"bhrv_coherence", "yellow", "< 60", "待加強", "Keep practising", "練習を続けて"},
                {"bhrv_resonance", "green", "50 ~ 100", "良好", "Good", "良好"},
                {"bhrv_resonance", "yellow", "< 50", "待加強", "Keep practising", "練習を続けて"}};
        return objects(r, "range_name", "range_color", "range_value", "range_message", "range_en_message", "range_jp_message");
    }

    static final String[][] QUESTIONS = {
            {"1", "睡前飲酒", "Alcohol before bed", "就寝前の飲酒", "否,是", "No,Yes", "いいえ,はい"},
            {"2", "晚間咖啡因", "Caffeine in the evening", "夜のカフェイン", "否,是", "No,Yes", "いいえ,はい"},
            {"3", "睡眠品質", "Sleep quality", "睡眠の質", "好,普通,差", "Good,Fair,Poor", "良い,普通,悪い"},
            {"4", "夜間醒來次數", "Night awakenings", "夜間の覚醒", "0,1-2,3+", "0,1-2,3+", "0,1-2,3+"}};

    static JsonArray questions() {
        return objects(QUESTIONS, "question_id", "question_name", "question_name_en", "question_name_jp",
                "question_content", "question_content_en", "question_content_jp");
    }

    /** Each row of a table as a JSON object, its cells under the given field names. */
    private static JsonArray objects(String[][] table, String... fields) {
        JsonArray a = new JsonArray();
        for (String[] row : table) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < fields.length; i++) {
                o.addProperty(fields[i], row[i]);
            }
            a.add(o);
        }
        return a;
    }

    // ---- stand-in numbers from record files (lines: idx, acgain, gainMode, spo2, hr, pi, isrr, rr1, rr2, conf, weighthr, HHmmss) ----

    private static List<int[]> rows(String text) {
        List<int[]> out = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            String[] f = line.split(",");
            if (f.length < 12) continue;
            try {
                int[] v = new int[12];
                for (int i = 0; i < 12; i++) v[i] = Integer.parseInt(f[i].trim());
                out.add(v);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    static String f1(double d) { return String.format(Locale.US, "%.1f", d); }

    /** "S….txt,start,end,lowestSpO2,odi3,odi4,ct90,totalSleepSec,avgSpO2". */
    static String sleepLine(String name, String text) {
        List<int[]> rows = rows(text);
        int start = 0, end = 0;
        long total = 0;
        int prev = -1;
        List<Integer> spo2 = new ArrayList<>();
        for (int[] r : rows) {
            int t = r[11] / 10000 * 3600 + r[11] / 100 % 100 * 60 + r[11] % 100;
            if (prev < 0) start = r[11]; else total += (t - prev + 86400) % 86400;
            prev = t;
            end = r[11];
            if (r[6] == 0 && r[3] >= 50 && r[3] <= 100) spo2.add(r[3]);
        }
        if (spo2.isEmpty()) return name + "," + start + "," + end + ",--,0.0,0.0,0.0," + total + ",0.0";
        int low = 100, below90 = 0, e3 = 0, e4 = 0, nadir = 0;
        double sum = 0, evBase = 0;
        boolean inEvent = false;
        Deque<Integer> win = new ArrayDeque<>();
        double winSum = 0;
        for (int v : spo2) {
            low = Math.min(low, v);
            sum += v;
            if (v < 90) below90++;
            double base = win.size() >= 10 ? winSum / win.size() : -1;   // running baseline of the last 60 samples
            if (!inEvent && base > 0 && v <= base - 3) { inEvent = true; evBase = base; nadir = v; }
            else if (inEvent) {
                nadir = Math.min(nadir, v);
                if (v >= evBase - 1) { inEvent = false; if (evBase - nadir >= 3) e3++; if (evBase - nadir >= 4) e4++; }
            }
            if (!inEvent) { win.addLast(v); winSum += v; if (win.size() > 60) winSum -= win.removeFirst(); }
        }
        if (inEvent) { if (evBase - nadir >= 3) e3++; if (evBase - nadir >= 4) e4++; }
        double hours = total / 3600.0;
        return name + "," + start + "," + end + "," + low + "," + f1(hours > 0 ? e3 / hours : 0) + ","
                + f1(hours > 0 ? e4 / hours : 0) + "," + f1(100.0 * below90 / spo2.size()) + "," + total + "," + f1(sum / spo2.size());
    }

    /**
     * {meanhr, lf, hf, resonance}: mean heart rate, Poincaré SD2² / SD1² (ms²) standing in for LF / HF power, and the
     * share (0..1) of the RR variance that swings at the breathing rate (per minute).
     */
    static double[] hrv(String text, double breathRate) {
        List<Double> rr = new ArrayList<>();
        double hrSum = 0;
        int hrN = 0;
        for (int[] r : rows(text)) {
            if (r[6] == 1) { if (r[7] > 0) rr.add((double) r[7]); if (r[8] > 0) rr.add((double) r[8]); }
            else if (r[4] >= 30 && r[4] <= 220) { hrSum += r[4]; hrN++; }
        }
        if (!rr.isEmpty()) {
            List<Double> sorted = new ArrayList<>(rr);
            Collections.sort(sorted);
            double unit = sorted.get(sorted.size() / 2) < 300 ? 10 : 1;   // 10 ms units or ms
            rr.replaceAll(x -> x * unit);
            rr.removeIf(x -> x < 300 || x > 2000);
        }
        if (rr.size() < 3) return new double[]{hrN > 0 ? hrSum / hrN : 0, 0, 0, 0};
        double mean = 0, var = 0, dvar = 0;
        for (double x : rr) mean += x;
        mean /= rr.size();
        for (double x : rr) var += (x - mean) * (x - mean);
        var /= rr.size() - 1;
        for (int i = 1; i < rr.size(); i++) dvar += Math.pow(rr.get(i) - rr.get(i - 1), 2);
        double sd1sq = dvar / (rr.size() - 1) / 2, sd2sq = Math.max(0, 2 * var - sd1sq);
        double re = 0, im = 0, minutes = 0;   // the RR series at the breathing rate, each beat at its own time
        for (double x : rr) {
            minutes += x / 60000;
            re += (x - mean) * Math.cos(2 * Math.PI * breathRate * minutes);
            im += (x - mean) * Math.sin(2 * Math.PI * breathRate * minutes);
        }
        double resonance = var > 0 ? Math.min(1, 2 * (re * re + im * im) / ((double) rr.size() * rr.size() * var)) : 0;
        return new double[]{60000 / mean, sd2sq, sd1sq, resonance};
    }

    /** "H….txt,meanhr,lf,hf,user_name,lfhf". */
    static String hrvLine(String name, String text, String user) {
        double[] h = hrv(text, 0);
        return name + "," + f1(h[0]) + "," + f1(h[1]) + "," + f1(h[2]) + "," + user.replace(',', ' ') + ","
                + String.format(Locale.US, "%.2f", h[2] > 0 ? h[1] / h[2] : 0);
    }

    /**
     * "B….txt,meanhr,coherence,resonance,user_name"; coherence = share of slow variability, resonance = share of the
     * variability at the breathing rate, both as fractions (the app shows them times 100).
     */
    static String bhrvLine(String name, String text, String user, String breathRate) {
        double rate;
        try { rate = Double.parseDouble(breathRate); } catch (NumberFormatException e) { rate = 0; }
        double[] h = hrv(text, rate);
        return name + "," + f1(h[0]) + "," + String.format(Locale.US, "%.3f,%.3f,", h[1] + h[2] > 0 ? h[1] / (h[1] + h[2]) : 0, h[3])
                + user.replace(',', ' ');
    }

    // ---- GET pages ----

    static void page(WebServiceStub stub, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String html;
        synchronized (WebServiceStub.class) {
            if (path.contains("/HEFile/")) { file(ex, path.substring(path.indexOf("/HEFile/") + 8)); return; }
            else if (path.endsWith("/index_fora.jsp")) html = login(stub, q, "index_fora.jsp", true);
            else if (path.endsWith("/index.jsp")) html = login(stub, q, "index.jsp", false);
            else if (path.contains("/consult")) html = consult(stub, q);
            else if (path.endsWith("/webQuest/answer"))
                html = "<h3>Thank you for your answers.</h3><button onclick='weibo.consultPage(JSON.stringify({state:\"show\"}))'>"
                        + "Talk to a doctor online</button>";
            else if (path.contains("/webQuest/")) html = quest(q);
            else { WebServiceStub.send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8)); return; }
        }
        byte[] b = ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>Service</title></head><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        WebServiceStub.send(ex, 200, b);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;"); }

    /** Sign-in/registration form; after submit the page hands the account to the app through weibo.userid. */
    static String login(WebServiceStub stub, Map<String, String> q, String self, boolean full) {
        String email = q.getOrDefault("email", "").trim(), lang = q.getOrDefault("lang", "");
        String form = "<h2>Sign in or register</h2><form method='get' action='" + self + "'><input type='hidden' name='lang' value='" + esc(lang)
                + "'><label>E-mail <input type='email' name='email' required></label> <button type='submit'>Continue</button></form>";
        if (email.isEmpty()) return form;
        if (!email.matches("[^@\\s<>\"'\\\\]+@[^@\\s<>\"'\\\\]+\\.[^@\\s<>\"'\\\\]+")) return "<p>Please enter a valid e-mail address.</p>" + form;
        WebServiceStub.User u = stub.userFor(email);
        JsonObject o = new JsonObject();
        o.addProperty("body", u.id);
        if (full) { o.addProperty("MailState", "1"); o.addProperty("MailAccount", u.email); }
        StringBuilder list = new StringBuilder();
        if (!full) for (String l : u.results.values()) list.append("<li>").append(esc(l)).append("</li>");
        return "<p>Signed in as " + esc(u.email) + "</p><ul>" + list + "</ul><script>if (window.weibo) weibo.userid(JSON.stringify("
                + o + "));</script>";
    }

    /** Online doctor: consultation is a paid service, so the page offers membership, a product link and back. */
    static String consult(WebServiceStub stub, Map<String, String> q) {
        WebServiceStub.User u = stub.userByEnId(q.getOrDefault("u", ""));
        String who = u == null ? "<p>Please sign in in the app first.</p>" : "<p>Account: " + esc(u.email) + "</p>";
        String order = q.getOrDefault("o", "").isEmpty() ? "" : "<p>Order " + esc(q.get("o")) + ": not paid.</p>";
        return "<h2>Online consultation</h2>" + who + order + "<p>Consultation needs a membership.</p>"
                + "<button onclick='weibo.vip(JSON.stringify({state:\"show\"}))'>Membership</button> "
                + "<button onclick='weibo.productLink(JSON.stringify({state:\"show\",link:location.origin+\"/HEFile/info_en.pdf\"}))'>Product</button>"
                + "<script>function toPage(p){location.reload();} if (window.weibo) weibo.back(JSON.stringify({state:\"show\"}));</script>";
    }

    static String quest(Map<String, String> q) {
        String lang = q.getOrDefault("lang", "en");
        int n = lang.equals("tw") ? 1 : 2, c = lang.equals("tw") ? 4 : 5;
        StringBuilder s = new StringBuilder("<h2>Sleep questionnaire</h2><form method='get' action='answer'>");
        for (String k : new String[]{"uem", "rec", "lang"}) s.append("<input type='hidden' name='").append(k).append("' value='").append(esc(q.getOrDefault(k, ""))).append("'>");
        for (String[] x : QUESTIONS) {
            s.append("<p>").append(esc(x[n])).append("<br>");
            String[] opts = x[c].split(",");
            for (int i = 0; i < opts.length; i++)
                s.append("<label><input type='radio' name='q").append(x[0]).append("' value='").append(i).append("'>").append(esc(opts[i])).append("</label> ");
            s.append("</p>");
        }
        return s.append("<button type='submit'>Send</button></form>").toString();
    }

    // ---- /HEFile/ folder ----

    /** Every safe *.pdf, *.png and *.zip name is there, made on request. */
    static void file(HttpExchange ex, String name) throws IOException {
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".zip") ? "application/zip" : null;
        if (type == null || !WebServiceStub.safe(name)) { WebServiceStub.send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8)); return; }
        ex.getResponseHeaders().set("Content-Type", type);
        WebServiceStub.send(ex, 200, type.endsWith("pdf") ? pdf(name) : type.endsWith("png") ? png(name) : zip());
    }

    /** A one-page PDF showing the document's name. */
    static byte[] pdf(String title) {
        String text = "BT /F1 20 Tf 72 760 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[obj.length];
        for (int i = 0; i < obj.length; i++) { off[i] = b.length(); b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n"); }
        int xref = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 16×16 single-colour PNG. */
    static byte[] png(String name) {
        int rgb = name.hashCode() & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) { raw.write(0); for (int x = 0; x < 16; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); } }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[4096];
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        for (int s = 24; s >= 0; s -= 8) out.write(data.length >> s);
        out.writeBytes(t);
        out.writeBytes(data);
        long c = crc.getValue();
        for (int s = 24; s >= 0; s -= 8) out.write((int) (c >> s));
    }

    static byte[] zip() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String doc : DOCS) { z.putNextEntry(new ZipEntry(doc)); z.write(pdf(doc)); z.closeEntry(); }
        }
        return b.toByteArray();
    }
}
