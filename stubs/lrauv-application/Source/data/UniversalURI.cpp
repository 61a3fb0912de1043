// Stand-in for the vehicle software's Source/data/UniversalURI.cpp: the universal data items
// (Universal:<name>) with description and units, one declaration each.
#include "data/UniversalURI.h"

const UniversalURI DEPTH("depth", "Vehicle depth below the sea surface.", Units::METER);
const UniversalURI LATITUDE("latitude", "Vehicle latitude.", Units::DEGREE);
const UniversalURI LONGITUDE("longitude", "Vehicle longitude.", Units::DEGREE);
const UniversalURI SEA_WATER_TEMPERATURE("sea_water_temperature", "Temperature of the sea water.", Units::CELSIUS);
