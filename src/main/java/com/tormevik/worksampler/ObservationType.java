package com.tormevik.worksampler;

enum ObservationType
{
    WS_DIRECT_VA,   //Direct Value Added
    WS_INDIRECT_NVAN,   //Indirect Non-Value Added
    WS_IDLE_NVA     //Idle Non-Value Added
}
