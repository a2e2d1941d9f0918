package app.door;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

// 计算证明，并把结果或异常投递到连接的 Handler。
public final class ProofComputeTask implements Runnable {
    public final BleConnection owner;
    public final byte[] request;
    public final byte[] key;
    public final TimedPayload material;
    public final long sessionId;
    public final BluetoothGatt gatt;
    public final long deadline;
    public final BleConnectionState profile;

    public ProofComputeTask(BleConnection owner, byte[] request, byte[] key, TimedPayload material, long sessionId, BluetoothGatt gatt, long deadline, BleConnectionState profile) {
        this.owner = owner;
        this.request = request;
        this.key = key;
        this.material = material;
        this.sessionId = sessionId;
        this.gatt = gatt;
        this.deadline = deadline;
        this.profile = profile;
    }

    @Override
    public void run() {
        byte[] requestPayload = this.request;
        byte[] proof = this.key;
        TimedPayload request = this.material;
        long sessionId = this.sessionId;
        BluetoothGatt gatt = this.gatt;
        long deadline = this.deadline;
        BleConnectionState profile = this.profile;
        BleConnection owner = this.owner;
        Handler handler = owner.handler;
        try {
            byte[] cipher = AutoDoorUnlockSettings.signWithActiveKey(owner.appContext, requestPayload);
            handler.post(new ProofResultTask(owner, sessionId, gatt, deadline, profile, request,
                    FrameCodec.encodeEnvelope(request.time, proof, request.bytes, cipher), 0));
        } catch (Exception error) {
            handler.post(new ProofResultTask(owner, sessionId, gatt, deadline, profile, request, error, 1));
        }
    }
}
