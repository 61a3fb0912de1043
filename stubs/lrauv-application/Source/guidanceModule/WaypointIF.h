// Stand-in for a behavior interface header of the vehicle software: behavior Guidance:Waypoint
// with its settings and outputs (name, description, units).
#ifndef WAYPOINTIF_H_
#define WAYPOINTIF_H_

#include "data/ElementURI.h"

namespace WaypointIF
{
    static const Str NAME("Waypoint", "Drives toward a latitude/longitude point.");

    static const SettingURI LAT_SETTING("latitude", "Latitude of the waypoint.", Units::DEGREE);
    static const SettingURI LON_SETTING("longitude", "Longitude of the waypoint.", Units::DEGREE);
    static const SettingURI SPEED_SETTING("speed", "Commanded speed "
                                          "through the water.", Units::METER_PER_SECOND);
    static const SettingURI RADIUS_SETTING("captureRadius", "Distance at which the waypoint counts as reached.", Units::METER, 10);

    static const OutputURI DISTANCE_OUTPUT("distanceToWaypoint", "Remaining distance.", Units::METER);
    static const OutputURI REACHED_OUTPUT("reached", "True once within captureRadius.", Units::BOOL);
}

#endif
