/*
 * Receives signal-strength callbacks from the telephony service and writes the latest value into
 * the collector's fallbackCode. Both callbacks write the same field, so the later one wins.
 */
package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the serving cell's signal (GSM, in ASU as the neighbour list holds it) in the collector.
 */
final class CellListener extends PhoneStateListener
{

    private final CellCollector collector;

    CellListener(CellCollector collector)
    {
        this.collector = collector;
    }

    /** The callback of LISTEN_SIGNAL_STRENGTH, the event the collector listens for. */
    @Override
    public void onSignalStrengthChanged(int asu)
    {
        // The platform's ASU value overwrites any earlier reading.
        collector.fallbackCode = asu;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        collector.fallbackCode = signalStrength.getGsmSignalStrength();
    }
}
