package galvolix.memory.cache;

// BatteryService's binder: the ring's current percentage, and a call that removes its notification.
interface Memory_Info {
    int getPercent();
    void stopNotification();
}
