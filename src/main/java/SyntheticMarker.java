//--- marker for synthetic accessor chain
class SyntheticMarker {
}
