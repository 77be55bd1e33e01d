// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): which map services a device has.
package info.obvobex.mapskit.utils;

public enum DistributeType { GOOGLE_SERVICES, HUAWEI_SERVICES, NONE }
