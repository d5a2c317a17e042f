/*
 * Creates an instance of a ReleaseInfo subclass by reflection and shows its build fields as text
 * or in a window. values() gathers eleven label and value pairs in a fixed order. showText prints
 * them to standard output, and showInfo lays them out in a two-column Swing window. Both methods
 * read the one instance that the constructor creates.
 */
package alvilio;

import com.spirit.releaseinfo.ReleaseInfo;

import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 Shows the build information of a ReleaseInfo class as text or in a window.
*/
public class JReleaseInfoViewer {
	private ReleaseInfo info;

	public JReleaseInfoViewer(Class<?> releaseInfoClass) throws Exception {
		// The class needs a no-argument constructor that can be called from here, and it must be a
		// ReleaseInfo, or the cast throws ClassCastException.
		info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private Map<String, String> values() {
		// A LinkedHashMap keeps the insertion order, so both the text and the window list the
		// fields in the order of the put calls below.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("Project", info.getProject());
		m.put("Version", info.getVersion());
		m.put("Build number", info.getBuildNumber());
		m.put("Build revision", info.getBuildRevision());
		m.put("Build time stamp", info.getBuildTimeStamp());
		// String.valueOf turns whatever getBuildDate returns into text, so this map holds only
		// Strings like the other entries.
		m.put("Build date", String.valueOf(info.getBuildDate()));
		m.put("Build host", info.getBuildHost());
		m.put("Company", info.getCompany());
		m.put("Copyright", info.getCopyright());
		m.put("Mail", info.getMail());
		m.put("Home", info.getHome());
		return m;
	}

	public void showText() {
		for (Map.Entry<String, String> e : values().entrySet())
			System.out.println(e.getKey() + ": " + e.getValue());
	}

	public void showInfo() {
		Map<String, String> m = values();
		// The grid has one row per entry and two columns, with a 10 px horizontal and a 2 px
		// vertical gap; the eleven entries give an 11 by 2 grid.
		JPanel panel = new JPanel(new GridLayout(m.size(), 2, 10, 2));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (Map.Entry<String, String> e : m.entrySet()) {
			panel.add(new JLabel(e.getKey() + ":"));
			panel.add(new JLabel(e.getValue()));
		}
		JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
		// Closing this window ends the whole JVM, not just the window.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}
}
