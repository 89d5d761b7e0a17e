/* Stand-in for the JEUS domain descriptor binding: the session file DB (<file-db>); unset values read as their defaults. */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-dbType", propOrder = {"path", "passivationTimeout", "minHole", "packingRate"})
public class FileDbType {
    /** passivation off */
    public static final long DEFAULT_PASSIVATION_TIMEOUT = -1;
    public static final int DEFAULT_MIN_HOLE = 1000;
    public static final float DEFAULT_PACKING_RATE = 0.5f;

    /** folder of the file DB; unset: a folder under the server's session directory */
    @XmlElement(name = "path")
    private String path;
    /** milliseconds of idleness before a session is passivated; negative: never */
    @XmlElement(name = "passivation-timeout")
    private Long passivationTimeout;
    /** holes in the file before packing is considered */
    @XmlElement(name = "min-hole")
    private Integer minHole;
    /** share of holes (0..1) before the file is packed */
    @XmlElement(name = "packing-rate")
    private Float packingRate;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSetPath() {
        return path != null;
    }

    public long getPassivationTimeout() {
        return passivationTimeout == null ? DEFAULT_PASSIVATION_TIMEOUT : passivationTimeout;
    }

    public void setPassivationTimeout(long passivationTimeout) {
        this.passivationTimeout = passivationTimeout;
    }

    public boolean isSetPassivationTimeout() {
        return passivationTimeout != null;
    }

    public int getMinHole() {
        return minHole == null ? DEFAULT_MIN_HOLE : minHole;
    }

    public void setMinHole(int minHole) {
        this.minHole = minHole;
    }

    public boolean isSetMinHole() {
        return minHole != null;
    }

    public float getPackingRate() {
        return packingRate == null ? DEFAULT_PACKING_RATE : packingRate;
    }

    public void setPackingRate(float packingRate) {
        this.packingRate = packingRate;
    }

    public boolean isSetPackingRate() {
        return packingRate != null;
    }
}
