// Stand-in for the Spectrum host API (remoting), written from its callers in this project.
package com.pb.spectrum.api.remoting;

public enum MessageType {
	PointToPoint
}
