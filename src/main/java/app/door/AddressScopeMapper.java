package app.door;

import java.net.InetAddress;
import java.util.function.ToIntFunction;

// 把地址或 endpoint 映射成数字网络范围。
public final class AddressScopeMapper implements ToIntFunction {
    public final int kind;

    /**
     * Kind 0 maps an InetAddress. Any other kind maps a PairingEndpoint by its address.
     */
    public AddressScopeMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(Object value) {
        switch (kind) {
            case 0:
                return PairingEndpoint.addressScope((InetAddress) value);
            default:
                return PairingEndpoint.addressScope(((PairingEndpoint) value).address);
        }
    }
}
