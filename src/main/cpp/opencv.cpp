// Native side of org.lantatro.opencv.OpenCV, on OpenCV's imgproc.
#include <jni.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

extern "C" JNIEXPORT jboolean JNICALL
Java_org_lantatro_opencv_OpenCV_existCircles(JNIEnv *env, jobject, jintArray photo, jint width, jint height)
{
	jint *pixels = env->GetIntArrayElements(photo, NULL);
	// An ARGB int lies in memory as the bytes B, G, R, A.
	cv::Mat argb(height, width, CV_8UC4, pixels);
	cv::Mat grey;
	cv::cvtColor(argb, grey, cv::COLOR_BGRA2GRAY);
	env->ReleaseIntArrayElements(photo, pixels, JNI_ABORT);

	cv::GaussianBlur(grey, grey, cv::Size(9, 9), 2);
	int side = std::min(width, height);
	std::vector<cv::Vec3f> circles;
	cv::HoughCircles(grey, circles, cv::HOUGH_GRADIENT, 1, side / 4, 100, 30, side / 8, side / 2);
	return circles.empty() ? JNI_FALSE : JNI_TRUE;
}
