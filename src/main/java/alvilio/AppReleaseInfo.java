/*
 * Holds fixed build metadata in static fields, each returned by a matching instance getter, so
 * every instance reports the same values. The entry point hands this class to a viewer, choosing
 * the text view for a leading -t argument and the info view otherwise.
 */
package alvilio;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 AlviLio build information.
*/
public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * A fixed count of milliseconds since the epoch, so the build date never changes between runs.
	 */
	private static Date buildDate = new Date(1603192392332l);
	public Date getBuildDate() {return buildDate;}
	private static String project = "AlviLio";
	public String getProject() {return project;}
	private static String buildTimeStamp = "20201020-1313";
	public String getBuildTimeStamp() {return buildTimeStamp;}
	private static String copyright = "Acme Medical Software";
	public String getCopyright() {return copyright;}
	private static String mail = "office@acme-medical.example";
	public String getMail() {return mail;}
	private static String version = "TS-3.2.0";
	public String getVersion() {return version;}
	private static String buildRevision = "0";
	public String getBuildRevision() {return buildRevision;}
	private static String company = "Acme Medical Software";
	public String getCompany() {return company;}
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() {return buildHost;}
	private static String buildNumber = "1141";
	public String getBuildNumber() {return buildNumber;}
	private static String home = "http://www.acme-medical.example";
	public String getHome() {return home;}

	public static void main(String[] args) throws Exception
	{
		// The length check comes first so an empty array never reaches args[0]. The match is
		// case-sensitive, and any other first argument goes to showInfo.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
    		view.showInfo();
		}
	}

}
