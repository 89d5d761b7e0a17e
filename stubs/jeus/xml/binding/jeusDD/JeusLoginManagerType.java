/* Stand-in for the JEUS domain descriptor binding: the servers of the duplicate-login manager (<jeus-login-manager>). */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jeus-login-managerType", propOrder = {"primary", "secondary"})
public class JeusLoginManagerType {
    @XmlElement(name = "primary")
    private String primary;
    @XmlElement(name = "secondary")
    private String secondary;

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public boolean isSetPrimary() {
        return primary != null;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public boolean isSetSecondary() {
        return secondary != null;
    }
}
