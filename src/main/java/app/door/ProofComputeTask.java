package app.door;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

// 计算证明，并把结果或异常投递到连接的 Handler。
public final class ProofComputeTask implements Runnable {
    public final BleConnection owner;
    public final byte[] request;
    public final byte[] credentialId;
    public final TimedPayload challenge;
    public final long generation;
    public final BluetoothGatt gatt;
    public final long deadline;
    public final BleConnectionState state;

    public ProofComputeTask(BleConnection owner, byte[] request, byte[] credentialId, TimedPayload challenge, long generation, BluetoothGatt gatt, long deadline, BleConnectionState state) {
        this.owner = owner;
        this.request = request;
        this.credentialId = credentialId;
        this.challenge = challenge;
        this.generation = generation;
        this.gatt = gatt;
        this.deadline = deadline;
        this.state = state;
    }

    @Override
    public void run() {
        // Both outcomes are posted to owner.handler, so neither a result nor an error is handled
        // on the thread running this task.
        Handler handler = owner.handler;
        try {
            byte[] cipher = AutoDoorUnlockSettings.signWithActiveKey(owner.appContext, request);
            handler.post(new ProofResultTask(owner, generation, gatt, deadline, state, challenge,
                    FrameCodec.encodeEnvelope(challenge.time, credentialId, challenge.bytes, cipher), 0));
        } catch (Exception error) {
            handler.post(new ProofResultTask(owner, generation, gatt, deadline, state, challenge, error, 1));
        }
    }
}
