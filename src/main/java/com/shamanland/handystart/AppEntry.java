/*
 * Immutable value for one launchable activity: a display label, a user alias, and the package and
 * activity names used to start it. It crosses process and component boundaries as a Parcel of four
 * strings in a fixed order, and is compared by value over all four fields.
 */
package com.shamanland.handystart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AppEntry implements Parcelable {
    private final String label;
    private final String alias;
    private final String packageName;
    private final String activityName;

    /**
     * Reads the fields in the same order writeToParcel writes them; a null string from the parcel
     * makes requireNonNull throw NullPointerException.
     */
    protected AppEntry(Parcel in) {
        label = Objects.requireNonNull(in.readString());
        alias = Objects.requireNonNull(in.readString());
        packageName = Objects.requireNonNull(in.readString());
        activityName = Objects.requireNonNull(in.readString());
    }

    public AppEntry(String label, String alias, String packageName, String activityName) {
        this.label = label;
        this.alias = alias;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getAlias() {
        return alias;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // Requires an exact class match, so a subclass instance never equals an AppEntry.
        if (AppEntry.class != o.getClass()) return false;

        AppEntry other = (AppEntry) o;
        // Two entries are equal only when label, alias, package and activity name all match, so
        // changing just the alias yields an unequal entry.
        if (!this.label.equals(other.label)) return false;
        if (!this.alias.equals(other.alias)) return false;
        if (!this.packageName.equals(other.packageName)) return false;
        if (!this.activityName.equals(other.activityName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(alias);
        out.writeString(packageName);
        out.writeString(activityName);
    }

    /**
     * Parcelable factory required by the platform; createFromParcel delegates to the parcel
     * constructor.
     */
    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };
}
