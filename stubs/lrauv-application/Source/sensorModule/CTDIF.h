// Stand-in for a sensor interface header of the vehicle software: sensor Sensor:CTD.
#ifndef CTDIF_H_
#define CTDIF_H_

#include "data/ElementURI.h"

namespace CTDIF
{
    static const Str NAME("CTD", "Conductivity, temperature and depth sensor.");

    static const SettingURI VERBOSITY_SETTING("verbosity", "Logging level.", Units::COUNT);

    static const OutputURI TEMPERATURE_OUTPUT("temperature", "Sea water temperature.", Units::CELSIUS);
    static const OutputURI DEPTH_OUTPUT("depth", "Depth of the sensor.", Units::METER);
}

#endif
