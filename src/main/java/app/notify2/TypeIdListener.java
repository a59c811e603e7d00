/*
 * Callback that receives a parsed TypeAndId.
 */
package app.notify2;

public interface TypeIdListener {
    void onTypeId(TypeAndId typeId);
}
