package ru.nn2.net;

import java.io.DataInputStream;
import java.io.IOException;

// A net that is loaded from a stream and maps an input vector to an output vector.
public abstract class NeuronNet {

    public abstract void load(DataInputStream in) throws IOException;

    public abstract double[] process(double[] input);
}
