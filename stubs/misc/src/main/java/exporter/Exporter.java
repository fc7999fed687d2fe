// Stand-in for the document export program that com.fenrirel.Export runs ("exporter" and "ixmulti",
// started with: input output configfile): plain stand-in that converts the formats the web app asks
// for (outputid fi_html, fi_text, fi_pdf, fi_tiff, fi_png, fi_jpeg, fi_gif, fi_bmp). HTML and text
// documents are read as text (HTML without its tags), images and PDF through the imaging stand-in
// Snow.Snowbnd, which also lays out the text pages and writes the output; multifileinput takes the
// files of the input folder, in name order, as the pages of a TIFF document. Exit code 0 on success.
package exporter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import Snow.Snowbnd;

public class Exporter {

	public static void main(String[] args) {
		try {
			System.exit(export(new File(args[0]), new File(args[1]), config(new File(args[2]))) ? 0 : 1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** The configuration file: one "name value" line per option. */
	static Properties config(File file) throws IOException {
		Properties config = new Properties();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int space = line.indexOf(' ');
			if (space > 0)
				config.setProperty(line.substring(0, space), line.substring(space + 1));
		}
		return config;
	}

	static boolean export(File input, File output, Properties config) throws IOException {
		String format = config.getProperty("outputid", "fi_html");
		int dpi = Integer.parseInt(config.getProperty("graphicoutputdpi", "96"));
		if ("yes".equals(config.getProperty("multifileinput"))) {
			File[] files = input.listFiles();
			Arrays.sort(files);
			for (File file : files)
				if (!pages(Files.readAllBytes(file.toPath()), false, 0, Integer.MAX_VALUE, 0, 9, output, dpi))
					return false;
			return true;
		}
		byte[] data = Files.readAllBytes(input.toPath());
		String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ENGLISH);
		boolean html = head.contains("<html") || head.contains("<!doctype html") || head.contains("<body");
		String text = null;
		if (html)
			text = htmlText(new String(data, StandardCharsets.UTF_8));
		else if (new Snowbnd().IMGLOW_get_pages(new DataInputStream(new ByteArrayInputStream(data))) < 0)
			text = new String(data, "utf8".equals(config.getProperty("charset", "utf8")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		if (format.equals("fi_html") || format.equals("fi_text")) {
			if (text == null)
				return false;
			String out = format.equals("fi_text") ? text : html ? new String(data, StandardCharsets.UTF_8)
					: "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body></html>\n";
			Files.write(output.toPath(), out.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		int code = format.equals("fi_pdf") ? 59 : format.equals("fi_tiff") ? 9 : format.equals("fi_png") ? 43 : format.equals("fi_jpeg") ? 13
				: format.equals("fi_gif") ? 4 : format.equals("fi_bmp") ? 1 : 0;
		if (code == 0)
			return false;
		boolean range = "range".equals(config.getProperty("whattoexport"));
		int first = range ? Integer.parseInt(config.getProperty("exportstartpage", "1")) - 1 : 0;
		int last = range ? Integer.parseInt(config.getProperty("exportendpage", "1")) - 1 : Integer.MAX_VALUE;
		// a single image unless the format holds pages
		if (code != 59 && !(code == 9 && !"no".equals(config.getProperty("tiffmultipage"))))
			last = first;
		byte[] pageData = text == null ? data : text.getBytes(StandardCharsets.UTF_8);
		return pages(pageData, text != null, first, last, Integer.parseInt(config.getProperty("graphicwidth", "0")), code, output, dpi);
	}

	/** Writes the pages first..last (from 0) of the document, scaled to the width if one is given, in the format into the file. */
	private static boolean pages(byte[] data, boolean text, int first, int last, int width, int format, File output, int dpi) throws IOException {
		Snowbnd snow = new Snowbnd();
		if (text) {
			snow.IMGLOW_set_UTF_8(1);
			snow.IMGLOW_set_ascii_attributes(dpi, dpi, 500, 500, 500, 500, 8, 8500, 11000, 12 * dpi / 72, 80, 60, false, false, "Monospaced", 0, 0);
		}
		snow.IMGLOW_set_pdf_input(dpi, 24);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = snow.IMGLOW_get_pages(in);
		if (count <= first)
			return false;
		for (int page = first; page <= last && page < count; page++) {
			if (width > 0 && snow.IMGLOW_get_fileinfo(in, page) == 0)
				snow.IMGLOW_set_decompsize(width, snow.getHeight() * width / snow.getWidth());
			if (snow.IMG_decompress_bitmap(in, page) < 0 || snow.IMG_save_bitmap(output.getPath(), format) < 0)
				return false;
		}
		return true;
	}

	/** The text of an HTML page: the text of its elements, a line per block, a tab between table cells. */
	static String htmlText(String html) throws IOException {
		final StringBuilder text = new StringBuilder();
		new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
			private int hidden;

			@Override
			public void handleText(char[] data, int pos) {
				if (hidden == 0)
					text.append(data);
			}

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				if (tag == HTML.Tag.STYLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.TITLE)
					hidden++;
				else
					separate(tag);
			}

			@Override
			public void handleEndTag(HTML.Tag tag, int pos) {
				if (tag == HTML.Tag.STYLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.TITLE)
					hidden--;
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				separate(tag);
			}

			private void separate(HTML.Tag tag) {
				if (tag == HTML.Tag.TD || tag == HTML.Tag.TH)
					text.append('\t');
				else if ((tag.isBlock() || tag.breaksFlow()) && text.length() > 0 && text.charAt(text.length() - 1) != '\n')
					text.append('\n');
			}
		}, true);
		return text.toString();
	}
}
