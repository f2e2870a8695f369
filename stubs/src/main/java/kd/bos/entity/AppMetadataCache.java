// Stand-in for the host platform's API: applications by number; an application's id is its number.
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
