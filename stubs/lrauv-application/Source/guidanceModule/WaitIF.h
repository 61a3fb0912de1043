// Stand-in for a behavior interface header of the vehicle software: behavior Guidance:Wait.
#ifndef WAITIF_H_
#define WAITIF_H_

#include "data/ElementURI.h"

namespace WaitIF
{
    static const Str NAME("Wait", "Waits for the given duration.");

    static const SettingURI DURATION_SETTING("duration", "How long to wait.", Units::SECOND);
}

#endif
