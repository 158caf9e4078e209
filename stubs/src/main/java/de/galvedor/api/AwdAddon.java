/* Stand-in for the host plugin's addon base class: the host hands in the context, then enables. */
package de.galvedor.api;

public abstract class AwdAddon {
    private AddonContext ctx;

    /** Vom Host vor onEnable gesetzt. */
    public final void init(AddonContext ctx) { this.ctx = ctx; }

    public AddonContext ctx() { return ctx; }

    public abstract void onEnable();

    public void onDisable() { }
}
