/*
 * Turns a stream of 16-bit audio samples, fed one at a time through pushSample, into bits handed
 * to a SignalTracker, which also holds the IDLE/PREAMBLE/DATA state and the timing limits. Each
 * sample goes into 64-slot ring buffers and is filtered by a mode-specific recursive filter. It is
 * then sliced into a two-level square wave, whose thresholds come from peaks collected on edges.
 * Edges are read ten slots behind the write position, and the sample count between opposite edges
 * drives the state machine: short pulses start a preamble, a long pulse after enough preamble
 * starts data, and data intervals become bits. The constructor runs reset before any sample, and
 * getPacket returns the tracker's packet once pushSample reports true.
 */
package com.bbpos.audiocomm;

/**
 * One instance decodes one sample stream; every field below is per-stream state that reset
 * rebuilds or reinitialises.
 */
final class SignalDecoder {

    static final byte[] SYNC_BYTES = {(byte)0x82 , (byte)0x9D, (byte)0x8C, (byte)0x5A};

    /**
     * Slot in the 64-entry buffers that receives the current sample; advanced by one per
     * pushSample, wrapping from 63 to 0.
     */
    private int writeIdx = 0;
    private double[] rawSamples; // ring buffer of 64 raw input samples
    /**
     * Sliced output: each entry is 32767, -32768, or a copy of the slot before it, and stays 0
     * after reset until the first threshold crossing.
     */
    private int[] outSamples; // ring buffer
    /**
     * Filtered values in NORMAL and the DiffNew modes, a raw copy in MOTOROLA, and in
     * NexusOneWithOldSwiper written three slots behind writeIdx.
     */
    private double[] samples; // ring buffer
    /**
     * Used only by NexusOneWithOldSwiper, holding raw input after its one- and two-sample spikes
     * are rewritten.
     */
    private double[] filteredSamples; // ring buffer
    /**
     * Edges are read here, ten slots behind writeIdx, because some modes still rewrite outSamples
     * up to five slots back; by the time a slot reaches sampleIdx it no longer changes.
     */
    private int sampleIdx;
    /**
     * lagN is the slot N samples older than writeIdx (writeIdx minus N, mod 64); all eleven are
     * shifted down one place at the end of pushSample rather than recomputed.
     */
    private int lag1; // lagged index of writeIdx
    private int lag2; // lagged index of writeIdx
    private int lag3; // lagged index of writeIdx
    private int lag4; // lagged index of writeIdx
    private int lag5; // lagged index of writeIdx
    private int lag6; // lagged index of writeIdx
    private int lag7; // lagged index of writeIdx
    private int lag8; // lagged index of writeIdx
    private int lag9; // lagged index of writeIdx
    private int lag10; // lagged index of writeIdx
    private int lag11; // lagged index of writeIdx
    private int prevSampleIdx; // sample_idx_ lag 1
    /**
     * Set to 150 when a preamble starts; while above zero it keeps the NORMAL filter running even
     * if the tracker has dropped back to IDLE, and counts down only on filtered samples.
     */
    private int guardCount;

    // real time detection
    private long sampleCount; // count since reset
    private int idleCount; // samples since the last edge pair
    private EdgeState edge; // most recent
    /**
     * Samples between the last two opposite edges; 99999 stands for no interval yet.
     */
    private int duration;
    /**
     * sampleCount at the last counted edge, from which duration is measured.
     */
    private long edgeTime;
    private EdgeState prevEdge;
    /**
     * Previous interval, so two consecutive half-cycles can be summed and tested as one full
     * cycle.
     */
    private int prevDuration;
    private DecodeMode mode;
    /**
     * DiffNew modes only: filtered sample minus the one two (2K) or three (4K) slots older,
     * truncated to int.
     */
    private int[] diffs; // ring buffer
    private int[] absDiffs; // ring buffer
    private int[] peakFlags; // ring buffer of bool 1 = peak, 0 = not_peak
    /**
     * The diff at a flagged peak and zero elsewhere, since it is peakFlags (0 or 1) times diffs.
     */
    private int[] weightedDiffs; // ring buffer
    /**
     * Accepted peak values; read 30 slots behind writeIdx to set the output level.
     */
    private int[] pulseDeltas; // ring buffer
    /**
     * After a peak is flagged this is set to 8 (2K) or 4 (4K) and decremented in the same call, so
     * the next 7 or 3 samples cannot flag another peak.
     */
    private int cooldown;
    /**
     * Value, slot and sampleCount of the last accepted pulse, used to drop an earlier pulse of the
     * same sign within 30 samples.
     */
    private int lastPulseValue;
    private int lastPulseIdx;
    private long lastPulseTime;
    long timeSinceLastPulse;
    /**
     * Number of queued intervals from bufTail up to, but not including, the one just stored at
     * bufHead.
     */
    int distance;
    /**
     * 20-slot ring of DATA-state intervals; emitBit consumes them from bufTail.
     */
    private int[] gaps;
    private int bufHead; // next index of new elements in the ring buffer
    private int bufTail; // next index of old element in the ring buffer
    /**
     * curSlot is the oldest unconsumed interval; prevSlot1 to prevSlot3 are the three slots after
     * it, that is, the next newer intervals.
     */
    int curSlot;
    int prevSlot1;
    int prevSlot2;
    int prevSlot3;
    /**
     * 24-slot rings of per-edge maximum (high) and minimum (low) filtered values, averaged by
     * computeThresholds.
     */
    private double[] highPeaks;
    private double[] lowPeaks;
    private int highWriteIdx;
    private int lowWriteIdx;
    /**
     * Slicer thresholds; 300 and -300 unless computeThresholds has derived them from the peak
     * rings.
     */
    private int highLimit;
    private int lowLimit;
    /**
     * Medium-length cycles counted since the preamble began; at least 48 are needed before DATA,
     * unless dataState is 2 with pendingBits above zero.
     */
    private int preambleCount;
    /**
     * Last 48 preamble half-cycle durations, kept with a running sum so each update costs constant
     * time.
     */
    private int[] avgBuf; // ring buffer
    private int avgIdx;
    private int avgSum;
    private double avgValue;
    /**
     * Both cleared by resetCounters; the preamble check lets dataState 2 with pendingBits above
     * zero enter DATA without the count and average tests.
     */
    private int dataState;
    private int pendingBits;
    /**
     * Level that emitBit repeats or inverts; 2 is a value flipBit maps to itself, so no 0/1 level
     * exists until DATA entry sets it to 1.
     */
    private byte currentBit;
    private byte lastBit;
    /**
     * MOTOROLA mode: samples left before another peak is searched for, and sampleCount of the last
     * accepted peak.
     */
    private int motorCooldown;
    private long lastMotorTime;
    /**
     * Owns the tracker state, the scale and pulse-length limits, and the assembly of bits into a
     * packet.
     */
    private SignalTracker tracker;
    /**
     * Bit flags: 1 keeps the conditional NORMAL filter off, 2 forces it on, 4 quarters instead of
     * halves thresholds, 8 pins them at 300/-300, 16 skips the one-sample spike rewrite, 32 picks
     * the first coefficient set.
     */
    private int options;

    /**
     * The tracker is built before reset runs, because reset starts by calling tracker.reset.
     */
    public SignalDecoder(TrackStatus trackStatus, int sampleRate, int trackerConfig, DecodeMode mode, FilterStage[] filters, int options) {
        this.mode = mode;
        this.tracker = new SignalTracker(trackStatus, sampleRate, trackerConfig, filters);
        this.options = options;
        this.highPeaks = new double[24];
        this.lowPeaks = new double[24];
        this.avgBuf = new int[48];
        this.gaps = new int[20];
        this.reset();
    }

    void reset() {
        this.tracker.reset();
        this.writeIdx = 0;
        // sampleIdx becomes 54, ten slots behind writeIdx (0). Both
        // indices then advance by one per sample, so the ten-slot offset holds.
        this.sampleIdx = wrapIndex(this.writeIdx, 10, 64);
        // 99999 in duration and prevDuration marks that no interval has been measured since reset.
        this.sampleCount = 0L;
        this.idleCount = 0;
        this.edge = EdgeState.NO_EDGE;
        this.duration = 99999;
        this.edgeTime = 0L;
        this.prevEdge = EdgeState.NO_EDGE;
        this.prevDuration = 99999;
        this.preambleCount = 0;
        // Both levels start at 2, which flipBit leaves unchanged, so bits carry no 0/1 level until
        // DATA entry sets currentBit to 1.
        this.lastBit = 2;
        this.currentBit = 2;
        // Buffers are reallocated so every history slot the filters read starts at zero.
        this.rawSamples = new double[64];
        this.outSamples = new int[64];
        this.samples = new double[64];
        this.filteredSamples = new double[64];
        this.diffs = new int[64];
        this.absDiffs = new int[64];
        this.peakFlags = new int[64];
        this.weightedDiffs = new int[64];
        this.pulseDeltas = new int[64];
        // MOTOROLA peak search is off for the first 7 samples after reset, as for 7 samples after
        // each accepted peak.
        this.motorCooldown = 7;
        this.lastMotorTime = 0L;
        this.resetThresholds(true);
        this.resetAverage();
        // With writeIdx 0 these become 63, 62, and so on down to 53, so the first filter pass
        // reads only zeroed history.
        this.lag1 = wrapIndex(this.writeIdx, 1, 64);
        this.lag2 = wrapIndex(this.writeIdx, 2, 64);
        this.lag3 = wrapIndex(this.writeIdx, 3, 64);
        this.lag4 = wrapIndex(this.writeIdx, 4, 64);
        this.lag5 = wrapIndex(this.writeIdx, 5, 64);
        this.lag6 = wrapIndex(this.writeIdx, 6, 64);
        this.lag7 = wrapIndex(this.writeIdx, 7, 64);
        this.lag8 = wrapIndex(this.writeIdx, 8, 64);
        this.lag9 = wrapIndex(this.writeIdx, 9, 64);
        this.lag10 = wrapIndex(this.writeIdx, 10, 64);
        this.lag11 = wrapIndex(this.writeIdx, 11, 64);
        // One slot behind sampleIdx (53 after reset), which is what the edge test compares
        // against.
        this.prevSampleIdx = wrapIndex(this.sampleIdx, 1, 64);
        this.guardCount = 0;
        // dataState and pendingBits back to 0, so the preamble test needs the full count and
        // average again.
        this.resetCounters();
        this.cooldown = 8;
        this.lastPulseValue = 0;
        this.lastPulseIdx = 0;
        this.lastPulseTime = 0L;
        this.timeSinceLastPulse = 0L;
        // Slot pointers are derived from bufTail as it stands; clearBits, which zeroes bufTail, is
        // called only on entering DATA.
        this.curSlot = this.bufTail;
        this.prevSlot1 = this.nextIndex(this.curSlot, 20);
        this.prevSlot2 = this.nextIndex(this.prevSlot1, 20);
        this.prevSlot3 = this.nextIndex(this.prevSlot2, 20);
        this.distance = 0;
    }

    /**
     * Restores the 300/-300 limits and restarts both peak rings at slot 0; without reallocate the
     * old peaks remain and are included in the next computeThresholds average.
     */
    private void resetThresholds(boolean reallocate) {
        this.highLimit = 300;
        this.lowLimit = -300;
        this.highWriteIdx = 0;
        this.lowWriteIdx = 0;
        if (reallocate) {
            this.highPeaks = new double[24];
            this.lowPeaks = new double[24];
        }
    }

    /**
     * Sums all 24 high and 24 low peaks, each cast to int, and takes the mean halved or, with
     * option bit 4, quartered; for example, 24 highs of 4000 give 96000/24/2 = 2000 and 24 lows of
     * -4000 give -2000. Slots not written since a reallocating reset stay 0 and pull the mean
     * toward zero.
     */
    private void computeThresholds() {
        if (this.mode != DecodeMode.NexusOneWithOldSwiper && this.tracker.trackStatus() != TrackStatus.LENGTH && !((this.options & 8) == 8)) {
            this.highLimit = 0;
            this.lowLimit = 0;

            for(int i = 0; i < 24; ++i) {
                this.highLimit += (int)this.highPeaks[i];
                this.lowLimit += (int)this.lowPeaks[i];
            }

            if ((this.options & 4) == 4) {
                this.highLimit = this.highLimit / 24 / 4;
                this.lowLimit = this.lowLimit / 24 / 4;
            } else {
                this.highLimit = this.highLimit / 24 / 2;
                this.lowLimit = this.lowLimit / 24 / 2;
            }

        } else {
            this.highLimit = 300;
            this.lowLimit = -300;
        }
    }

    /**
     * Zeroes the 48-slot window, so until it refills, avgValue is low by the missing entries.
     */
    private void resetAverage() {
        this.avgBuf = new int[48];
        this.avgIdx = 0;
        this.avgSum = 0;
        this.avgValue = 0.0D;
    }

    private void updateAverage(int value) {
        // The accepted band is the wider of 0.35 to 0.65 of scale and scale minus 2 to plus 2;
        // with scale 20, minLimit 7, maxLimit 13, stdLow 18 and stdHigh 22 give 7 to 22.
        int minLimit = (int)(tracker.scale() * 0.7 / 2.0D);
        int maxLimit = (int)(tracker.scale() * 1.3 / 2.0D);
        int stdScale = (int)tracker.scale();
        int stdLow = stdScale - 2;
        int stdHigh = stdScale + 2;
        // out-of-range durations are stored as a large marker value
        if (value < (minLimit > stdLow ? stdLow : minLimit) || value > (maxLimit < stdHigh ? stdHigh : maxLimit)) {
            value = 9999;
        }

        // The value leaving the window is subtracted before the new one is added, so avgSum always
        // equals the sum of the 48 slots.
        this.avgSum -= this.avgBuf[this.avgIdx];
        this.avgSum += value;
        this.avgBuf[this.avgIdx] = value;
        // The mean of the whole window; one 9999 marker raises it by about 208, which can push
        // avgValue out of the gap range checked before DATA entry.
        this.avgValue = this.avgSum / 48.0;
        this.avgIdx = this.nextIndex(this.avgIdx, 48);
    }

    /**
     * On a rising edge, scans (int)scale filtered samples back from sampleIdx for the lowest value
     * and stores it as a low peak; on a falling edge it stores the highest as a high peak. If
     * scale is below 1 the stored value is the starting bound, 32767 or -32768.
     */
    private void trackEnvelope(EdgeState edgeState) {
        if (this.mode != DecodeMode.NexusOneWithOldSwiper && this.tracker.trackStatus() != TrackStatus.LENGTH) {
            int idx;
            double peak;
            if (this.edge == EdgeState.RAISING) {
                idx = this.sampleIdx;
                peak = 32767.0D;

                for(int count = 0; count < (int)this.tracker.scale(); ++count) {
                    if (this.samples[idx] < peak) {
                        peak = this.samples[idx];
                    }

                    // Walking backwards, the index wraps from 0 to 63.
                    if (--idx < 0) {
                        idx = 63;
                    }
                }

                this.lowPeaks[this.lowWriteIdx] = peak;
                this.lowWriteIdx = this.nextIndex(this.lowWriteIdx, 24);
            } else if (this.edge == EdgeState.FALLING) {
                idx = this.sampleIdx;
                peak = -32768.0D;

                for(int count = 0; count < (int)this.tracker.scale(); ++count) {
                    if (this.samples[idx] > peak) {
                        peak = this.samples[idx];
                    }

                    if (--idx < 0) {
                        idx = 63;
                    }
                }

                this.highPeaks[this.highWriteIdx] = peak;
                this.highWriteIdx = this.nextIndex(this.highWriteIdx, 24);
            }
        }
    }

    /**
     * Zeroes every interval slot and empties the queue, since head equal to tail makes distance 0.
     */
    void clearBits() {
        for(int i = 0; i < 20; ++i) {
            this.gaps[i] = 0;
        }

        this.bufHead = 0;
        this.bufTail = 0;
    }

    // returns true once the tracker has a complete packet
    boolean pushSample(short sample) {
        // Every mode stores the raw sample first; later stages read it from rawSamples at writeIdx
        // and the lag slots.
        this.rawSamples[this.writeIdx] = sample;
        if (this.mode == DecodeMode.NORMAL) {
            // Option bit 2 runs the filter on every sample regardless of tracker state.
            if ((this.options & 2) == 2) {
                if ((this.options & 0x20) == 32) {
                    // Recursive filter of order 8: a weighted sum of this and the 8 previous raw
                    // samples, minus a weighted sum of the 8 previous outputs. Option bit 32 picks
                    // this set; otherwise the sample rate (below 6000 or not) picks one of the
                    // other two.
                    this.samples[this.writeIdx] = 1.2254131636585E-5D * this.rawSamples[this.writeIdx] + 9.803305309268E-5D * this.rawSamples[this.lag1] + 0.00034311568582438D * this.rawSamples[this.lag2] + 0.00068623137164876D * this.rawSamples[this.lag3] + 0.00085778921456095D * this.rawSamples[this.lag4] + 0.00068623137164876D * this.rawSamples[this.lag5] + 0.00034311568582438D * this.rawSamples[this.lag6] + 9.803305309268E-5D * this.rawSamples[this.lag7] + 1.2254131636585E-5D * this.rawSamples[this.lag8] - (-5.082691067292929D * this.samples[this.lag1] + 11.671939441545106D * this.samples[this.lag2] - 15.716031988819847D * this.samples[this.lag3] + 13.515543856388458D * this.samples[this.lag4] - 7.579335682826081D * this.samples[this.lag5] + 2.700585579498258D * this.samples[this.lag6] - 0.557983022920296D * this.samples[this.lag7] + 0.051109942126294D * this.samples[this.lag8]);
                } else if (this.tracker.sampleRate() < 6000) {
                    this.samples[this.writeIdx] = 0.00122130219055D * this.rawSamples[this.writeIdx] + 0.009770417524403D * this.rawSamples[this.lag1] + 0.034196461335411D * this.rawSamples[this.lag2] + 0.068392922670821D * this.rawSamples[this.lag3] + 0.085491153338527D * this.rawSamples[this.lag4] + 0.068392922670821D * this.rawSamples[this.lag5] + 0.034196461335411D * this.rawSamples[this.lag6] + 0.009770417524403D * this.rawSamples[this.lag7] + 0.00122130219055D * this.rawSamples[this.lag8] - (-2.18280371723522D * this.samples[this.lag1] + 2.990304913083172D * this.samples[this.lag2] - 2.530910169286827D * this.samples[this.lag3] + 1.500195796490402D * this.samples[this.lag4] - 0.60090342497911D * this.samples[this.lag5] + 0.160374894400523D * this.samples[this.lag6] - 0.02545031672786D * this.samples[this.lag7] + 0.001845385035817D * this.samples[this.lag8]);
                } else {
                    this.samples[this.writeIdx] = 0.015790482894183D * this.rawSamples[this.writeIdx] + 0.126323863153463D * this.rawSamples[this.lag1] + 0.442133521037121D * this.rawSamples[this.lag2] + 0.884267042074242D * this.rawSamples[this.lag3] + 1.105333802592802D * this.rawSamples[this.lag4] + 0.884267042074242D * this.rawSamples[this.lag5] + 0.442133521037121D * this.rawSamples[this.lag6] + 0.126323863153463D * this.rawSamples[this.lag7] + 0.015790482894183D * this.rawSamples[this.lag8] - (0.703089537654633D * this.samples[this.lag1] + 1.260523059873258D * this.samples[this.lag2] + 0.553059169732008D * this.samples[this.lag3] + 0.392799319753115D * this.samples[this.lag4] + 0.09882634346948D * this.samples[this.lag5] + 0.030423827492119D * this.samples[this.lag6] + 0.003366207326548D * this.samples[this.lag7] + 2.76155609659E-4D * this.samples[this.lag8]);
                }
            } else if ((this.tracker.state() != SignalTracker.TrackerState.IDLE || this.guardCount != 0 || this.dataState != 0) && (this.options & 1) != 1) {
                if ((this.options & 0x20) == 32) {
                    this.samples[this.writeIdx] = 1.2254131636585E-5D * this.rawSamples[this.writeIdx] + 9.803305309268E-5D * this.rawSamples[this.lag1] + 0.00034311568582438D * this.rawSamples[this.lag2] + 0.00068623137164876D * this.rawSamples[this.lag3] + 0.00085778921456095D * this.rawSamples[this.lag4] + 0.00068623137164876D * this.rawSamples[this.lag5] + 0.00034311568582438D * this.rawSamples[this.lag6] + 9.803305309268E-5D * this.rawSamples[this.lag7] + 1.2254131636585E-5D * this.rawSamples[this.lag8] - (-5.082691067292929D * this.samples[this.lag1] + 11.671939441545106D * this.samples[this.lag2] - 15.716031988819847D * this.samples[this.lag3] + 13.515543856388458D * this.samples[this.lag4] - 7.579335682826081D * this.samples[this.lag5] + 2.700585579498258D * this.samples[this.lag6] - 0.557983022920296D * this.samples[this.lag7] + 0.051109942126294D * this.samples[this.lag8]);
                } else if (this.tracker.sampleRate() < 6000) {
                    this.samples[this.writeIdx] = 0.00122130219055D * this.rawSamples[this.writeIdx] + 0.009770417524403D * this.rawSamples[this.lag1] + 0.034196461335411D * this.rawSamples[this.lag2] + 0.068392922670821D * this.rawSamples[this.lag3] + 0.085491153338527D * this.rawSamples[this.lag4] + 0.068392922670821D * this.rawSamples[this.lag5] + 0.034196461335411D * this.rawSamples[this.lag6] + 0.009770417524403D * this.rawSamples[this.lag7] + 0.00122130219055D * this.rawSamples[this.lag8] - (-2.18280371723522D * this.samples[this.lag1] + 2.990304913083172D * this.samples[this.lag2] - 2.530910169286827D * this.samples[this.lag3] + 1.500195796490402D * this.samples[this.lag4] - 0.60090342497911D * this.samples[this.lag5] + 0.160374894400523D * this.samples[this.lag6] - 0.02545031672786D * this.samples[this.lag7] + 0.001845385035817D * this.samples[this.lag8]);
                } else {
                    this.samples[this.writeIdx] = 0.015790482894183D * this.rawSamples[this.writeIdx] + 0.126323863153463D * this.rawSamples[this.lag1] + 0.442133521037121D * this.rawSamples[this.lag2] + 0.884267042074242D * this.rawSamples[this.lag3] + 1.105333802592802D * this.rawSamples[this.lag4] + 0.884267042074242D * this.rawSamples[this.lag5] + 0.442133521037121D * this.rawSamples[this.lag6] + 0.126323863153463D * this.rawSamples[this.lag7] + 0.015790482894183D * this.rawSamples[this.lag8] - (0.703089537654633D * this.samples[this.lag1] + 1.260523059873258D * this.samples[this.lag2] + 0.553059169732008D * this.samples[this.lag3] + 0.392799319753115D * this.samples[this.lag4] + 0.09882634346948D * this.samples[this.lag5] + 0.030423827492119D * this.samples[this.lag6] + 0.003366207326548D * this.samples[this.lag7] + 2.76155609659E-4D * this.samples[this.lag8]);
                }

                if (this.guardCount > 0) {
                    --this.guardCount;
                }
            } else {
                this.samples[this.writeIdx] = this.rawSamples[this.writeIdx];
            }

            // Slicer with hysteresis: at or above highLimit gives 32767, at or below lowLimit
            // gives -32768, and between them the previous level holds; with limits of 300/-300, a
            // value of 150 after 32767 stays 32767.
            if (this.samples[this.writeIdx] >= this.highLimit) {
                this.outSamples[this.writeIdx] = 32767;
            } else if (this.samples[this.writeIdx] <= this.lowLimit) {
                this.outSamples[this.writeIdx] = -32768;
            } else {
                this.outSamples[this.writeIdx] = this.outSamples[this.lag1];
            }

            // A single-sample spike (low, high, low or the reverse across lag2, lag1 and the
            // current slot) has its middle slot rewritten to match its neighbours, at sample rates
            // below 6000 when option bit 16 is clear.
            if (this.tracker.sampleRate() < 6000 && (this.options & 16) != 16) {
                if (this.outSamples[this.lag2] <= -32768 && this.outSamples[this.lag1] >= 32767 && this.outSamples[this.writeIdx] <= -32768) {
                    this.outSamples[this.lag1] = -32768;
                } else if (this.outSamples[this.lag2] >= 32767 && this.outSamples[this.lag1] <= -32768 && this.outSamples[this.writeIdx] >= 32767) {
                    this.outSamples[this.lag1] = 32767;
                }
            }

            // Below 5000 a two-sample spike over lag2 and lag1 is rewritten the same way.
            if (this.tracker.sampleRate() < 5000) {
                if (this.outSamples[this.lag3] <= -32768 && this.outSamples[this.lag2] >= 32767 && this.outSamples[this.lag1] >= 32767 && this.outSamples[this.writeIdx] <= -32768) {
                    this.outSamples[this.lag1] = -32768;
                    this.outSamples[this.lag2] = -32768;
                } else if (this.outSamples[this.lag3] >= 32767 && this.outSamples[this.lag2] <= -32768 && this.outSamples[this.lag1] <= -32768 && this.outSamples[this.writeIdx] >= 32767) {
                    this.outSamples[this.lag1] = 32767;
                    this.outSamples[this.lag2] = 32767;
                }
            }
        } else if (this.mode == DecodeMode.MOTOROLA) {
            // MOTOROLA decides output five slots back: lag5 counts as a peak if it is at least
            // each of the five older and five newer samples and at least 7000.
            this.samples[this.writeIdx] = this.rawSamples[this.writeIdx];
            if (this.motorCooldown == 0) {
                // Peaks exactly 15, 16 or 17 samples after the previous accepted one are rejected,
                // since only gaps of 14 or less, or 18 or more, pass.
                if (this.samples[this.lag5] >= this.samples[this.lag10] && this.samples[this.lag5] >= this.samples[this.lag9] && this.samples[this.lag5] >= this.samples[this.lag8] && this.samples[this.lag5] >= this.samples[this.lag7] && this.samples[this.lag5] >= this.samples[this.lag6] && this.samples[this.lag5] >= this.samples[this.writeIdx] && this.samples[this.lag5] >= this.samples[this.lag1] && this.samples[this.lag5] >= this.samples[this.lag2] && this.samples[this.lag5] >= this.samples[this.lag3] && this.samples[this.lag5] >= this.samples[this.lag4] && this.samples[this.lag5] >= 7000.0D && (this.samples[this.lag5] > 0.0D || this.samples[wrapIndex(this.writeIdx, 4, 64)] > 0.0D) && (this.sampleCount - this.lastMotorTime <= 14L || this.sampleCount - this.lastMotorTime >= 18L)) {
                    // Each accepted peak inverts the level held at lag6; outSamples starts at 0,
                    // which counts as non-negative, so the first peak gives -32768.
                    if (this.outSamples[wrapIndex(this.writeIdx, 6, 64)] >= 0) {
                        this.outSamples[this.lag5] = -32768;
                    } else {
                        this.outSamples[this.lag5] = 32767;
                    }

                    // After a peak, the next 7 samples only copy the previous level forward.
                    this.motorCooldown = 7;
                    this.lastMotorTime = this.sampleCount;
                } else {
                    this.outSamples[this.lag5] = this.outSamples[wrapIndex(this.writeIdx, 6, 64)];
                }
            } else {
                this.outSamples[this.lag5] = this.outSamples[wrapIndex(this.writeIdx, 6, 64)];
                if (this.motorCooldown > 0) {
                    --this.motorCooldown;
                }
            }
        } else if (this.mode == DecodeMode.NexusOneWithOldSwiper) {
            // Spikes are removed from the raw input first, then the filter and slicer run three
            // slots behind writeIdx, so every output stage here is shifted back by three.
            this.filteredSamples[this.writeIdx] = this.rawSamples[this.writeIdx];
            if (this.filteredSamples[this.lag2] <= -32768.0D && this.filteredSamples[this.lag1] >= 32767.0D && this.filteredSamples[this.writeIdx] <= -32768.0D) {
                this.filteredSamples[this.lag1] = -32768.0D;
            } else if (this.filteredSamples[this.lag2] >= 32767.0D && this.filteredSamples[this.lag1] <= -32768.0D && this.filteredSamples[this.writeIdx] >= 32767.0D) {
                this.filteredSamples[this.lag1] = 32767.0D;
            }

            if (this.filteredSamples[this.lag3] <= -32768.0D && this.filteredSamples[this.lag2] >= 32767.0D && this.filteredSamples[this.lag1] >= 32767.0D && this.filteredSamples[this.writeIdx] <= -32768.0D) {
                this.filteredSamples[this.lag1] = -32768.0D;
                this.filteredSamples[this.lag2] = -32768.0D;
            } else if (this.filteredSamples[this.lag3] >= 32767.0D && this.filteredSamples[this.lag2] <= -32768.0D && this.filteredSamples[this.lag1] <= -32768.0D && this.filteredSamples[this.writeIdx] >= 32767.0D) {
                this.filteredSamples[this.lag1] = 32767.0D;
                this.filteredSamples[this.lag2] = 32767.0D;
            }

            // Same coefficients as the NORMAL set for sample rates below 6000, applied to inputs
            // lag3 to lag11 and outputs lag4 to lag11.
            this.samples[this.lag3] = 0.00122130219055D * this.filteredSamples[this.lag3] + 0.009770417524403D * this.filteredSamples[this.lag4] + 0.034196461335411D * this.filteredSamples[this.lag5] + 0.068392922670821D * this.filteredSamples[this.lag6] + 0.085491153338527D * this.filteredSamples[this.lag7] + 0.068392922670821D * this.filteredSamples[this.lag8] + 0.034196461335411D * this.filteredSamples[this.lag9] + 0.009770417524403D * this.filteredSamples[this.lag10] + 0.00122130219055D * this.filteredSamples[this.lag11] - (-2.18280371723522D * this.samples[this.lag4] + 2.990304913083172D * this.samples[this.lag5] - 2.530910169286827D * this.samples[this.lag6] + 1.500195796490402D * this.samples[this.lag7] - 0.60090342497911D * this.samples[this.lag8] + 0.160374894400523D * this.samples[this.lag9] - 0.02545031672786D * this.samples[this.lag10] + 0.001845385035817D * this.samples[this.lag11]);
            if (this.samples[this.lag3] >= this.highLimit) {
                this.outSamples[this.lag3] = 32767;
            } else if (this.samples[this.lag3] <= this.lowLimit) {
                this.outSamples[this.lag3] = -32768;
            } else {
                this.outSamples[this.lag3] = this.outSamples[this.lag4];
            }

            // The spike rewrites on the sliced output use lag3 as the newest slot, matching the
            // three-slot delay.
            if (this.outSamples[this.lag5] <= -32768 && this.outSamples[this.lag4] >= 32767 && this.outSamples[this.lag3] <= -32768) {
                this.outSamples[this.lag4] = -32768;
            } else if (this.outSamples[this.lag5] >= 32767 && this.outSamples[this.lag4] <= -32768 && this.outSamples[this.lag3] >= 32767) {
                this.outSamples[this.lag4] = 32767;
            }

            if (this.outSamples[this.lag6] <= -32768 && this.outSamples[this.lag5] >= 32767 && this.outSamples[this.lag4] >= 32767 && this.outSamples[this.lag3] <= -32768) {
                this.outSamples[this.lag4] = -32768;
                this.outSamples[this.lag5] = -32768;
            } else if (this.outSamples[this.lag6] >= 32767 && this.outSamples[this.lag5] <= -32768 && this.outSamples[this.lag4] <= -32768 && this.outSamples[this.lag3] >= 32767) {
                this.outSamples[this.lag4] = 32767;
                this.outSamples[this.lag5] = 32767;
            }
        } else if (this.mode == DecodeMode.DiffNew2K) {
            this.samples[this.writeIdx] = 5.6153572214E-5D * this.rawSamples[this.writeIdx] + 4.49228577710E-4D * this.rawSamples[this.lag1] + 0.001572300021984D * this.rawSamples[this.lag2] + 0.003144600043967D * this.rawSamples[this.lag3] + 0.003930750054959D * this.rawSamples[this.lag4] + 0.003144600043967D * this.rawSamples[this.lag5] + 0.001572300021984D * this.rawSamples[this.lag6] + 4.49228577710E-4D * this.rawSamples[this.lag7] + 5.6153572214E-5D * this.rawSamples[this.lag8] - (-4.355808286466951D * this.samples[this.lag1] + 8.818291617321238D * this.samples[this.lag2] - 10.652441899879769D * this.samples[this.lag3] + 8.326165573036315D * this.samples[this.lag4] - 4.286901445233071D * this.samples[this.lag5] + 1.414001912920507D * this.samples[this.lag6] - 0.272318832763285D * this.samples[this.lag7] + 0.023386675551722D * this.samples[this.lag8]);
            // Change over two samples; its magnitude drives the peak search below.
            this.diffs[this.writeIdx] = (int)(this.samples[this.writeIdx] - this.samples[this.lag2]);
            this.absDiffs[this.writeIdx] = Math.abs(this.diffs[this.writeIdx]);
            this.peakFlags[this.lag5] = 0;
            // lag5 is flagged as a peak when its magnitude is at least 100, no smaller than lag8
            // to lag10 and lag2 to the current slot, and the cooldown has run out.
            if (this.cooldown == 0 && this.absDiffs[this.lag5] >= 100 && this.absDiffs[this.lag5] - this.absDiffs[this.lag8] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag9] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag10] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag2] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag1] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.writeIdx] >= 0) {
                this.peakFlags[this.lag5] = 1;
                this.cooldown = 8;
            }

            if (this.cooldown > 0) {
                --this.cooldown;
            }

            this.weightedDiffs[this.lag5] = this.peakFlags[this.lag5] * this.diffs[this.lag5];
            // Clears the slot read on the previous sample, so each pulse reaches the output stage
            // once and a slot not rewritten on the next lap reads as zero.
            this.pulseDeltas[wrapIndex(this.writeIdx, 31, 64)] = 0;
            this.timeSinceLastPulse = this.sampleCount - this.lastPulseTime;
            // A positive pulse within 30 samples of an earlier positive one erases the earlier
            // one, so one level change is kept per run; the same holds for negative pulses below.
            if (this.weightedDiffs[this.lag5] > 0) {
                this.pulseDeltas[this.lag5] = this.weightedDiffs[this.lag5];
                if (this.lastPulseValue > 0 && this.timeSinceLastPulse <= 30L) {
                    this.pulseDeltas[this.lastPulseIdx] = 0;
                }

                this.lastPulseValue = this.pulseDeltas[this.lag5];
                this.lastPulseIdx = this.lag5;
                this.lastPulseTime = this.sampleCount;
            } else if (this.weightedDiffs[this.lag5] < 0) {
                this.pulseDeltas[this.lag5] = this.weightedDiffs[this.lag5];
                if (this.lastPulseValue < 0 && this.timeSinceLastPulse <= 30L) {
                    this.pulseDeltas[this.lastPulseIdx] = 0;
                }

                this.lastPulseValue = this.pulseDeltas[this.lag5];
                this.lastPulseIdx = this.lag5;
                this.lastPulseTime = this.sampleCount;
            }

            // After 30 samples without a pulse, same-sign pulses are no longer merged.
            if (this.timeSinceLastPulse > 30L) {
                this.lastPulseValue = 0;
            }

            // Output follows pulses 30 slots behind writeIdx: positive sets high, negative sets
            // low, and zero holds the previous level.
            if (this.pulseDeltas[wrapIndex(this.writeIdx, 30, 64)] > 0) {
                this.outSamples[this.writeIdx] = 32767;
            } else if (this.pulseDeltas[wrapIndex(this.writeIdx, 30, 64)] < 0) {
                this.outSamples[this.writeIdx] = -32768;
            } else {
                this.outSamples[this.writeIdx] = this.outSamples[this.lag1];
            }
        } else if (this.mode == DecodeMode.DiffNew4K) {
            this.samples[this.writeIdx] = 1.89134728832E-4D * this.rawSamples[this.writeIdx] + 0.00151307783066D * this.rawSamples[this.lag1] + 0.005295772407309D * this.rawSamples[this.lag2] + 0.010591544814617D * this.rawSamples[this.lag3] + 0.013239431018271D * this.rawSamples[this.lag4] + 0.010591544814617D * this.rawSamples[this.lag5] + 0.005295772407309D * this.rawSamples[this.lag6] + 0.00151307783066D * this.rawSamples[this.lag7] + 1.89134728832E-4D * this.rawSamples[this.lag8] - (-3.630227895916819D * this.samples[this.lag1] + 6.428098786417692D * this.samples[this.lag2] - 6.942983628806667D * this.samples[this.lag3] + 4.932067023910494D * this.samples[this.lag4] - 2.335152309910459D * this.samples[this.lag5] + 0.715004275771348D * this.samples[this.lag6] - 0.128800362342363D * this.samples[this.lag7] + 0.01041260145788D * this.samples[this.lag8]);
            // DiffNew4K uses the same pulse scheme with a three-sample difference, four comparison
            // neighbours and a cooldown of 4.
            this.diffs[this.writeIdx] = (int)(this.samples[this.writeIdx] - this.samples[this.lag3]);
            this.absDiffs[this.writeIdx] = Math.abs(this.diffs[this.writeIdx]);
            this.peakFlags[this.lag5] = 0;
            if (this.cooldown == 0 && this.absDiffs[this.lag5] >= 100 && this.absDiffs[this.lag5] - this.absDiffs[this.lag7] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag8] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag3] >= 0 && this.absDiffs[this.lag5] - this.absDiffs[this.lag2] >= 0) {
                this.peakFlags[this.lag5] = 1;
                this.cooldown = 4;
            }

            if (this.cooldown > 0) {
                --this.cooldown;
            }

            this.weightedDiffs[this.lag5] = this.peakFlags[this.lag5] * this.diffs[this.lag5];
            this.pulseDeltas[wrapIndex(this.writeIdx, 31, 64)] = 0;
            this.timeSinceLastPulse = this.sampleCount - this.lastPulseTime;
            if (this.weightedDiffs[this.lag5] > 0) {
                this.pulseDeltas[this.lag5] = this.weightedDiffs[this.lag5];
                if (this.lastPulseValue > 0 && this.timeSinceLastPulse <= 30L) {
                    this.pulseDeltas[this.lastPulseIdx] = 0;
                }

                this.lastPulseValue = this.pulseDeltas[this.lag5];
                this.lastPulseIdx = this.lag5;
                this.lastPulseTime = this.sampleCount;
            } else if (this.weightedDiffs[this.lag5] < 0) {
                this.pulseDeltas[this.lag5] = this.weightedDiffs[this.lag5];
                if (this.lastPulseValue < 0 && this.timeSinceLastPulse <= 30L) {
                    this.pulseDeltas[this.lastPulseIdx] = 0;
                }

                this.lastPulseValue = this.pulseDeltas[this.lag5];
                this.lastPulseIdx = this.lag5;
                this.lastPulseTime = this.sampleCount;
            }

            if (this.timeSinceLastPulse > 30L) {
                this.lastPulseValue = 0;
            }

            if (this.pulseDeltas[wrapIndex(this.writeIdx, 30, 64)] > 0) {
                this.outSamples[this.writeIdx] = 32767;
            } else if (this.pulseDeltas[wrapIndex(this.writeIdx, 30, 64)] < 0) {
                this.outSamples[this.writeIdx] = -32768;
            } else {
                this.outSamples[this.writeIdx] = this.outSamples[this.lag1];
            }
        }

        // Compares the settled output at sampleIdx with the slot before it, so a change from low
        // to high reads as a rising edge.
        if (this.outSamples[this.sampleIdx] > this.outSamples[this.prevSampleIdx]) {
            this.edge = EdgeState.RAISING;
        } else if (this.outSamples[this.sampleIdx] < this.outSamples[this.prevSampleIdx]) {
            this.edge = EdgeState.FALLING;
        } else {
            this.edge = EdgeState.NO_EDGE;
        }

        // Only an edge opposite to the previous one closes an interval; duration is the sample
        // count since that previous edge.
        if (this.edge == EdgeState.RAISING && this.prevEdge == EdgeState.FALLING || this.edge == EdgeState.FALLING && this.prevEdge == EdgeState.RAISING) {
            this.duration = (int)(this.sampleCount - this.edgeTime);
            this.idleCount = 0;
            if (this.tracker.state() == SignalTracker.TrackerState.IDLE) {
                // Two short half-cycles whose sum is medium start a preamble; thresholds and the
                // average start over, and guardCount keeps the NORMAL filter on for 150 samples.
                if (this.isMediumPulse(this.duration + this.prevDuration) && this.isShortPulse(this.duration) && this.isShortPulse(this.prevDuration)) {
                    this.tracker.setState(SignalTracker.TrackerState.PREAMBLE);
                    this.preambleCount = 0;
                    this.resetThresholds(true);
                    this.resetAverage();
                    this.guardCount = 150;
                } else {
                    // Any other cycle while IDLE keeps the fixed thresholds and leaves peaks for
                    // later reuse.
                    this.tracker.setState(SignalTracker.TrackerState.IDLE);
                    this.resetThresholds(false);
                }
            } else if (this.tracker.state() == SignalTracker.TrackerState.PREAMBLE) {
                // A long cycle made of a short then a medium half enters DATA once 48 preamble
                // cycles have passed and avgValue lies in the gap range.
                if (this.isLongPulse(this.duration + this.prevDuration) && this.isMediumPulse(this.duration) && this.isShortPulse(this.prevDuration) && (this.preambleCount >= 48 && this.isGapLength(this.avgValue) || this.dataState == 2 && this.pendingBits > 0)) {
                    // Seeds the level that the first emitted bit repeats or inverts.
                    this.currentBit = 1;
                    this.tracker.setState(SignalTracker.TrackerState.DATA);
                    this.computeThresholds();
                    this.clearBits();
                    if (this.dataState == 1) {
                        this.dataState = 2;
                    }

                    if (this.pendingBits > 0) {
                        --this.pendingBits;
                    } else {
                        this.dataState = 0;
                    }
                } else if (this.isMediumPulse(this.duration + this.prevDuration)) {
                    ++this.preambleCount;
                    this.trackEnvelope(this.edge);
                    // Reaching exactly 21 high peaks since the last reset recomputes thresholds
                    // once; it happens again only after the ring wraps.
                    if (this.highWriteIdx == 21) {
                        this.computeThresholds();
                    }

                    this.updateAverage(this.duration);
                } else {
                    this.tracker.setState(SignalTracker.TrackerState.IDLE);
                    this.resetThresholds(false);
                }
            } else if (this.tracker.state() == SignalTracker.TrackerState.DATA) {
                // The new interval is stored before the pointers and distance are computed, but
                // distance does not count it.
                this.gaps[this.bufHead] = this.duration;
                this.curSlot = this.bufTail;
                this.prevSlot1 = this.nextIndex(this.curSlot, 20);
                this.prevSlot2 = this.nextIndex(this.prevSlot1, 20);
                this.prevSlot3 = this.nextIndex(this.prevSlot2, 20);
                // Queue length across the wrap; head 2 and tail 18 give 2 + 20 - 18 = 4.
                if (this.bufHead < this.bufTail) {
                    this.distance = this.bufHead + 20 - this.bufTail;
                } else {
                    this.distance = this.bufHead - this.bufTail;
                }

                // classify the buffered intervals into bit pairs once enough are queued
                if (this.distance >= 5) {
                    if (this.isDoubleLength(this.gaps[this.curSlot] + this.gaps[this.prevSlot1] + this.gaps[this.prevSlot2] + this.gaps[this.prevSlot3])) {
                        this.emitBit(0);
                        this.emitBit(0);
                    } else if (this.isDoubleLength(this.gaps[this.curSlot] + this.gaps[this.prevSlot1] + this.gaps[this.prevSlot2]) && this.inRange(this.gaps[this.curSlot], 0.2D, 0.8D) && this.inRange(this.gaps[this.prevSlot1], 0.2D, 0.8D) && this.inRange(this.gaps[this.prevSlot2], 0.7D, 1.3D)) {
                        this.emitBit(0);
                        this.emitBit(1);
                    } else if (this.isDoubleLength(this.gaps[this.curSlot] + this.gaps[this.prevSlot1] + this.gaps[this.prevSlot2]) && this.inRange(this.gaps[this.curSlot], 0.7D, 1.3D) && this.inRange(this.gaps[this.prevSlot1], 0.2D, 0.8D) && this.inRange(this.gaps[this.prevSlot2], 0.2D, 0.8D)) {
                        this.emitBit(1);
                        this.emitBit(0);
                    } else if (this.isDoubleLength(this.gaps[this.curSlot] + this.gaps[this.prevSlot1]) && this.inRange(this.gaps[this.curSlot], 0.7D, 1.3D) && this.inRange(this.gaps[this.prevSlot1], 0.7D, 1.3D)) {
                        this.emitBit(1);
                        this.emitBit(1);
                    } else if (this.isMediumPulse(this.gaps[this.curSlot] + this.gaps[this.prevSlot1])) {
                        this.emitBit(0);
                    } else if (this.isMediumPulse(this.gaps[this.curSlot])) {
                        this.emitBit(1);
                    } else if (this.inRange(this.gaps[this.curSlot], 0.75D, 2.0D)) {
                        this.emitBit(1);
                    } else if (this.isMediumPulse(this.gaps[this.prevSlot1] + this.gaps[this.prevSlot2])) {
                        this.emitBit(1);
                        this.emitBit(0);
                    } else if (this.inRange(this.gaps[this.prevSlot1], 0.75D, 2.0D)) {
                        this.emitBit(1);
                        this.emitBit(1);
                    } else {
                        this.tracker.setState(SignalTracker.TrackerState.IDLE);
                        this.resetThresholds(false);
                    }
                }

                // The head advances only after classification, so the slot just stored joins
                // distance on the next edge pair.
                this.bufHead = this.nextIndex(this.bufHead, 20);
                this.trackEnvelope(this.edge);
                if (this.highWriteIdx == 21) {
                    this.computeThresholds();
                }
            }

            // Remembers this edge and interval so the next opposite edge can be timed and paired.
            this.edgeTime = this.sampleCount;
            this.prevEdge = this.edge;
            this.prevDuration = this.duration;
        } else if (this.edge != EdgeState.NO_EDGE && this.prevEdge == EdgeState.NO_EDGE) {
            this.edgeTime = this.sampleCount;
            this.prevEdge = this.edge;
            this.prevDuration = 99999;
            this.tracker.setState(SignalTracker.TrackerState.IDLE);
            this.resetThresholds(false);
        }

        // Reset on each edge pair; more than tracker.maxIdle samples without one forces IDLE.
        ++this.idleCount;
        if (this.idleCount > this.tracker.maxIdle()) {
            this.idleCount = 0;
            this.tracker.setState(SignalTracker.TrackerState.IDLE);
            this.resetThresholds(false);
        }

        // Shifted oldest first so each index takes its newer neighbour's old value, and lag1 takes
        // writeIdx before it advances.
        this.lag11 = this.lag10;
        this.lag10 = this.lag9;
        this.lag9 = this.lag8;
        this.lag8 = this.lag7;
        this.lag7 = this.lag6;
        this.lag6 = this.lag5;
        this.lag5 = this.lag4;
        this.lag4 = this.lag3;
        this.lag3 = this.lag2;
        this.lag2 = this.lag1;
        this.lag1 = this.writeIdx;
        if (this.writeIdx < 63) {
            ++this.writeIdx;
        } else {
            this.writeIdx = 0;
        }

        // Keeps sampleIdx ten slots behind writeIdx, both wrapping at 64.
        this.prevSampleIdx = this.sampleIdx;
        ++this.sampleIdx;
        if (this.sampleIdx >= 64) {
            this.sampleIdx = 0;
        }

        ++this.sampleCount;
        // Reports whether the tracker has finished a packet from the bits added so far.
        return this.tracker.isPacketReady();
    }

    byte[] getPacket() {
        return this.tracker.getPacket();
    }

    /**
     * Java's % keeps the sign of the dividend, hence the added mod; wrapIndex(0, 10, 64) gives -10
     * + 64 = 54.
     */
    private int wrapIndex(int value, int offset, int mod) {
        return ((value - offset) % mod + mod) % mod;
    }

    /**
     * Bounds are fractions of the tracker scale; with scale 20, the range 0.2 to 0.8 accepts 4 to
     * 16 inclusive.
     */
    private boolean inRange(double value, double ratioLow, double ratioHigh) {
        return value >= this.tracker.scale() * ratioLow && value <= this.tracker.scale() * ratioHigh;
    }

    /**
     * Adjacent classes share endpoints (mediumMax belongs to both long and medium), so a boundary
     * value matches whichever test the caller tries first.
     */
    private boolean isLongPulse(double value) {
        return value >= this.tracker.mediumMax() && value <= this.tracker.longMax();
    }

    private boolean isMediumPulse(double value) {
        return value >= this.tracker.shortMax() && value <= this.tracker.mediumMax();
    }

    private boolean isShortPulse(double value) {
        return value >= this.tracker.shortMin() && value <= this.tracker.shortMax();
    }

    private boolean isGapLength(double value) {
        return value >= this.tracker.gapMin() && value <= this.tracker.gapMax();
    }

    /**
     * Runs from longMax to doubleMax, so it also shares longMax with isLongPulse.
     */
    private boolean isDoubleLength(double value) {
        return value >= this.tracker.longMax() && value <= this.tracker.doubleMax();
    }

    private void resetCounters() {
        this.dataState = 0;
        this.pendingBits = 0;
    }

    /**
     * A 0 repeats the current level and consumes two intervals; a 1 inverts it, stores it as the
     * new level and consumes one interval.
     */
    private void emitBit(int bit) {
        if (bit == 0) {
            this.lastBit = this.currentBit;
            this.tracker.addBit(this.lastBit);
            this.bufTail = this.nextIndex(this.bufTail, 20);
            this.bufTail = this.nextIndex(this.bufTail, 20);
        } else if (bit == 1) {
            this.lastBit = this.flipBit(this.currentBit);
            this.tracker.addBit(this.lastBit);
            this.currentBit = this.lastBit;
            this.bufTail = this.nextIndex(this.bufTail, 20);
        }
    }

    private int nextIndex(int value, int mod) {
        ++value;
        if (value >= mod) {
            value = 0;
        }

        return value;
    }

    /**
     * Swaps 0 and 1 and maps any other value, such as the reset value 2, to 2.
     */
    private byte flipBit(byte bit) {
        if (bit == 0) {
            return 1;
        } else {
            return (byte)(bit == 1 ? 0 : 2);
        }
    }

    /**
     * Result of comparing the output at sampleIdx with the slot before it.
     */
    private static enum EdgeState {
        NO_EDGE,
        RAISING,
        FALLING;

    }

    /**
     * LENGTH keeps the fixed 300/-300 thresholds and stops peak collection.
     */
    static enum TrackStatus {
        SILENCE,
        LENGTH;

    }

    /**
     * Selects the filter and slicer branch in pushSample; the edge and state logic after it is
     * shared by all modes.
     */
    static enum DecodeMode {
        NORMAL,
        MOTOROLA,
        NexusOneWithOldSwiper,
        DiffNew2K,
        DiffNew4K;

    }
}
