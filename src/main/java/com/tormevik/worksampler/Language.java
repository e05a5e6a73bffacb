package com.tormevik.worksampler;

/**
 * The languages of the sampler's texts.
 */
enum Language {
	ENGLISH
}
