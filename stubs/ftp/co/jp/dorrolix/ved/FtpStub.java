package co.jp.dorrolix.ved;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Stand-in for the maker's FTP servers books.example, files.example and ftpsite.example (they
 * can't be had): an Apache FtpServer on 127.0.0.1 that takes the code's anonymous logins (any
 * password) and serves
 * - TextZips/作家五十音順.txt: the writer list, one name a line, Shift_JIS (Bunko, BkDwl);
 * - TextZips/<writer>.zip: a few author archives of short texts, entry names in Windows-31J
 *   (BkDwl), one of them named after no writer of the list;
 * - FontZips/<font>.zip: a copy of a font file of this machine (/usr/share/fonts) (Fdwl).
 * The host names point at 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
 * Run beside the program: java -cp <test classpath> co.jp.dorrolix.ved.FtpStub [port] (21 by default).
 */
public class FtpStub {
	/** Writers in list (五十音) order, which is not the order of their names' code points. */
	public static final String[] WRITERS = {"青木春子", "梅田一郎", "佐野夏雄"};
	public static final String STRAY = "無名草子";
	/** The served folder. */
	public static File root;

	static final String[][] TEXTS = {
		{"朝の坂.txt", "坂の上で朝日を待つ。\r\n犬が先に着いていた。\r\n"},
		{"雨宿り.txt", "軒先に三人並んで、\r\n誰も傘の話をしなかった。\r\n"},
		{"灯台.txt", "灯台守は今夜も\r\n海に向かって本を読む。\r\n"},
		{"落とし物.txt", "拾った手袋は\r\n片方だけ温かかった。\r\n"},
	};

	public static FtpServer start(int port) throws Exception {
		root = Files.createTempDirectory("ftpstub").toFile();
		File tz = new File(root, "TextZips"), fz = new File(root, "FontZips");
		tz.mkdirs();
		fz.mkdirs();
		StringBuilder list = new StringBuilder();
		for (String w : WRITERS) list.append(w).append("\r\n");
		Files.write(new File(tz, "作家五十音順.txt").toPath(), list.toString().getBytes("Shift_JIS"));
		for (int i = 0; i < WRITERS.length; i++) zip(new File(tz, WRITERS[i] + ".zip"), TEXTS[i][0], TEXTS[i][1].getBytes("Shift_JIS"));
		zip(new File(tz, STRAY + ".zip"), TEXTS[3][0], TEXTS[3][1].getBytes("Shift_JIS"));
		File font = font();
		if (font != null) zip(new File(fz, font.getName().replaceAll("\\.[^.]*$", "") + ".zip"), font.getName(), Files.readAllBytes(font.toPath()));

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		ConnectionConfigFactory cc = new ConnectionConfigFactory();
		cc.setAnonymousLoginEnabled(true);
		sf.setConnectionConfig(cc.createConnectionConfig());
		BaseUser anon = new BaseUser();
		anon.setName("anonymous");
		anon.setHomeDirectory(root.getAbsolutePath());
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(anon);
		FtpServer s = sf.createServer();
		s.start();
		return s;
	}

	/** The smallest .ttf of this machine's fonts. */
	public static File font() throws Exception {
		return Files.walk(new File("/usr/share/fonts").toPath()).map(p -> p.toFile())
				.filter(f -> f.getName().toLowerCase().endsWith(".ttf"))
				.min((a, b) -> Long.compare(a.length(), b.length())).orElse(null);
	}

	static void zip(File f, String name, byte[] body) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f), Charset.forName("Windows-31J"))) {
			z.putNextEntry(new ZipEntry(name));
			z.write(body);
		}
	}

	public static void main(String[] a) throws Exception {
		start(a.length > 0 ? Integer.parseInt(a[0]) : 21);
		System.out.println("FTP stand-in on 127.0.0.1");
	}
}
