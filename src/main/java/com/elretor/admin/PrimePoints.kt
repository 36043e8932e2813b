/*
 * Holds OpenCV contour lists: five separate vertical groups and one list of all contours together.
 */
package com.elretor.admin

import org.opencv.core.MatOfPoint

data class PrimePoints(val firstVerticalContours:List<MatOfPoint>,val lastVerticalContours:List<MatOfPoint>,val fourthVerticalContours:List<MatOfPoint>,val thirdVerticalContours:List<MatOfPoint>,val secondVerticalContours:List<MatOfPoint>,val allContours:List<MatOfPoint>,)
