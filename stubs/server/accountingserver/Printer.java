// Stand-in for GTCont's accounting web server (not the real one): prints documents and lists as HTML and as PDF (pdfbox).
package accountingserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

final class Printer {

    /** A printed section: a title, text lines, an optional table, footer lines. */
    static final class Block {
        final String title;
        final List<String> lines = new ArrayList<>();
        String[] cols;
        final List<String[]> rows = new ArrayList<>();
        final List<String> footer = new ArrayList<>();
        Block(String title) { this.title = title; }
    }

    private Printer() { }

    static String html(List<Block> blocks) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
                + "body{font-family:sans-serif;font-size:13px}table{border-collapse:collapse;width:100%}"
                + "td,th{border:1px solid #999;padding:3px}td.n{text-align:right}</style></head><body>");
        for (Block b : blocks) {
            h.append("<div class=\"block\"><h2>").append(esc(b.title)).append("</h2>");
            for (String l : b.lines) h.append("<p>").append(esc(l)).append("</p>");
            if (b.cols != null) {
                h.append("<table><tr>");
                for (String c : b.cols) h.append("<th>").append(esc(c)).append("</th>");
                h.append("</tr>");
                for (String[] r : b.rows) {
                    h.append("<tr>");
                    for (String c : r) h.append(Store.numOrNull(c) != null ? "<td class=\"n\">" : "<td>").append(esc(c)).append("</td>");
                    h.append("</tr>");
                }
                h.append("</table>");
            }
            for (String l : b.footer) h.append("<p><b>").append(esc(l)).append("</b></p>");
            h.append("</div>");
        }
        return h.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** WinAnsi (standard 14 fonts) cannot show ă ș ț: the PDF gets the text without diacritics. */
    static String ascii(String s) {
        String t = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder b = new StringBuilder();
        for (char c : t.toCharArray()) b.append(c >= 32 && c < 127 ? c : c == '\n' || c == '\t' ? ' ' : '?');
        return b.toString();
    }

    private static final float MARGIN = 40, WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;
    private static final PDFont FONT = PDType1Font.HELVETICA, BOLD = PDType1Font.HELVETICA_BOLD;

    static byte[] pdf(List<Block> blocks) {
        try (PDDocument doc = new PDDocument()) {
            Pdf out = new Pdf(doc);
            for (Block b : blocks) {
                out.gap(8);
                out.line(b.title, BOLD, 14);
                for (String l : b.lines) out.wrapped(l, FONT, 10);
                if (b.cols != null) {
                    float[] w = widths(b);
                    out.gap(4);
                    out.row(b.cols, w, BOLD);
                    for (String[] r : b.rows) out.row(r, w, FONT);
                }
                out.gap(4);
                for (String l : b.footer) out.wrapped(l, BOLD, 10);
            }
            out.close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Column widths proportional to the longest text of each column (bounded), filling the page width. */
    private static float[] widths(Block b) {
        float[] w = new float[b.cols.length];
        float sum = 0;
        for (int c = 0; c < w.length; c++) {
            int len = b.cols[c].length();
            for (String[] r : b.rows) if (c < r.length) len = Math.max(len, r[c].length());
            w[c] = Math.max(4, Math.min(len, 40));
            sum += w[c];
        }
        for (int c = 0; c < w.length; c++) w[c] = w[c] * WIDTH / sum;
        return w;
    }

    /** Writes lines top-down, opening pages as needed. */
    private static final class Pdf {
        final PDDocument doc;
        PDPageContentStream cs;
        float y;

        Pdf(PDDocument doc) throws IOException { this.doc = doc; page(); }

        void page() throws IOException {
            if (cs != null) cs.close();
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            cs = new PDPageContentStream(doc, p);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }
        void need(float h) throws IOException { if (y - h < MARGIN) page(); }
        void gap(float h) { y -= h; }
        void text(String s, PDFont font, float size, float x) throws IOException {
            cs.beginText();
            cs.setFont(font, size);
            cs.newLineAtOffset(x, y);
            cs.showText(s);
            cs.endText();
        }
        void line(String s, PDFont font, float size) throws IOException {
            need(size + 4);
            y -= size + 2;
            text(fit(ascii(s), font, size, WIDTH), font, size, MARGIN);
            y -= 2;
        }
        void wrapped(String s, PDFont font, float size) throws IOException {
            String rest = ascii(s);
            while (true) {
                String part = fit(rest, font, size, WIDTH);
                if (part.length() < rest.length() && part.lastIndexOf(' ') > 0) part = part.substring(0, part.lastIndexOf(' '));
                if (part.isEmpty()) part = rest.substring(0, 1);
                line(part, font, size);
                rest = rest.substring(part.length()).trim();
                if (rest.isEmpty()) return;
            }
        }
        void row(String[] cells, float[] w, PDFont font) throws IOException {
            need(13);
            y -= 11;
            float x = MARGIN;
            for (int c = 0; c < w.length && c < cells.length; c++) {
                text(fit(ascii(cells[c]), font, 8, w[c] - 4), font, 8, x);
                x += w[c];
            }
            y -= 2;
        }
        static String fit(String s, PDFont font, float size, float width) throws IOException {
            String t = s;
            while (!t.isEmpty() && font.getStringWidth(t) / 1000 * size > width) t = t.substring(0, t.length() - 1);
            return t;
        }
        void close() throws IOException { cs.close(); }
    }
}
