/*
 * Study kinds; Study maps them to the CT_, RD_ and IN_ name prefixes.
 */
package com.tormevik.worksampler;

enum StudyType{
	WS_STUDY_CONSTRUCTION,
	WS_STUDY_ROADS,
	WS_STUDY_INFRA
}
