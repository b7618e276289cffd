// Stand-in for Fabric's Kit: the base type Fabric.with takes; it does nothing here.
package io.fabric.sdk.android;

public abstract class Kit {
}
