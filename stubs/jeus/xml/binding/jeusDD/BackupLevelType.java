/* Stand-in for the JEUS domain descriptor binding: which session changes are backed up (<backup-level>). */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "backup-levelType")
@XmlEnum
public enum BackupLevelType {
    /** back up on attribute changes (setAttribute) */
    @XmlEnumValue("set") SET("set"),
    /** back up on attribute reads too (getAttribute) */
    @XmlEnumValue("get") GET("get"),
    /** back up after every request */
    @XmlEnumValue("all") ALL("all");

    private final String value;

    BackupLevelType(String value) {
        this.value = value;
    }

    /** the value written in the domain file */
    public String value() {
        return value;
    }
}
