// Host stand-in.
module com.e1c.annotations {
    exports com.e1c.annotations;

    // Lets the module that reads this one use @GuardedBy at compile time.
    requires static transitive jcip.annotations;
}
