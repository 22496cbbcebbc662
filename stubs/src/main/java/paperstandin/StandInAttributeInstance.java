// Part of the stand-in for the Paper server (not the real thing): an attribute value without modifiers.
package paperstandin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public final class StandInAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private volatile double base;

    public StandInAttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public double getValue() {
        return base;
    }

    @Override
    public double getBaseValue() {
        return base;
    }

    @Override
    public void setBaseValue(double value) {
        base = value;
    }
}
