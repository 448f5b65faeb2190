/*
 * Supplies fixed release metadata for the project by overriding the ReleaseInfo getters, each of
 * which returns a private static constant set when the class loads. The main method passes this
 * class to a viewer and picks text or info display from its command-line arguments.
 */
package dorsanor;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * Build moment as epoch milliseconds; getBuildDate hands out this same mutable Date on every
     * call, so a caller that changes it changes what later calls return.
     */
    private static Date buildDate = new Date(1603192433532L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "DorsaNor";

    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20201020-1313";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@vendor.example";

    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.2.0";

    @Override
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Vendor GmbH.";

    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "1141";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // The length test runs first and && short-circuits, so an empty argument list goes to the
        // info branch instead of failing on args[0]; only an exact, case-sensitive "-t" selects
        // text output.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
