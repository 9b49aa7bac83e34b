/*
 * Read-only color given as three double channels, which ColorManager multiplies by 255 to build
 * hex codes.
 */
package com.zaldevik.bl;

public interface BlColor {
	double getRed();
	double getGreen();
	double getBlue();
}
