package com.bbpos.audiocomm;

/**
 * A stage of the filter chain a SignalDecoder can be given. None is defined: the decoder is built
 * with none and filters with its own coefficients.
 */
final class FilterStage {
}
