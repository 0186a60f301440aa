/*
 * Lists the tracker models with the code string each is identified by; CommandMenuBuilder compares
 * incoming model strings against these codes.
 */
package app.device;

public enum DeviceModel {
    X3("X3"),
    X3_PRO("X3-PRO"),
    ST30("ST30"),
    ST30_PRO("ST30-PRO"),
    GT06("GT06"),
    GT06_PRO("GT06-PRO"),
    GT06_PRO_PLUS("GT06-PRO-PLUS"),
    B3("B3"),
    AT1("AT1"),
    VG03("VG03"),
    MT1("MT1"),
    BT03("BT03"),
    MO_PLUS("Mo-Plus"),
    F_303("f-303"),
    Q_BIT("Q-Bit"),
    V_TRACK("V-Track");

    private final String code;

    DeviceModel(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // Returns the code, so "X3-PRO" is printed rather than the constant name X3_PRO.
        return this.code;
    }
}
