// Stand-in for the vehicle software's Source/units/Units.cpp: the unit constants that TethysL
// reads (name, abbreviation, and for a derived unit its base unit and factor).
#include "Units.h"

const BaseUnit Units::NONE("none", "none");
const BaseUnit Units::BOOL("bool", "bool");
const BaseUnit Units::COUNT("count", "count");
const BaseUnit Units::METER("meter", "m");
const BaseUnit Units::SECOND("second", "s");
const BaseUnit Units::DEGREE("degree", "deg");
const BaseUnit Units::CELSIUS("celsius", "degC");
const BaseUnit Units::METER_PER_SECOND("meter_per_second", "m/s");

const Unit Units::KILOMETER("kilometer", "km", METER, 1000.0);
const Unit Units::MINUTE("minute", "min", SECOND, 60.0);
const Unit Units::HOUR("hour", "h", SECOND, 3600.0);
