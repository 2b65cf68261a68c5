/*
 * Stand-in for the vendor's native "jcomm" library and the USB device behind it, written from
 * JDevice's declarations for the tests and the example. The device's memory is the text file
 * named by JCOMM_DEVICE: line 1 "id type protocol code manufacturer", line 2 the clock
 * "YYYY-MM-DD HH:MM:SS", each further line one record.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(name) Java_com_fennoto_jdevicelib_JDevice_##name

static int opened;
static char deviceName[256];
static jint fd, vendorId, productId;
static char *head, *clk, *recs; /* lines 1 and 2, then the records, in one buffer */
static long info[4];            /* id, type, protocol, code */
static int manufacturer;        /* offset of the manufacturer in line 1 */

/* Ends the line at s and gives the next one. */
static char *cut(char *s)
{
	char *e = strchr(s, '\n');
	if (!e) return s + strlen(s);
	*e = 0;
	return e + 1;
}

/* Reads the device's memory; 0 when it can't. */
static int load(void)
{
	const char *path = getenv("JCOMM_DEVICE");
	FILE *f = path ? fopen(path, "r") : NULL;
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	free(head);
	head = calloc(n + 1, 1);
	n = fread(head, 1, n, f);
	fclose(f);
	clk = cut(head);
	recs = cut(clk);
	return sscanf(head, "%ld %ld %ld %ld %n", &info[0], &info[1], &info[2], &info[3], &manufacturer) == 4;
}

static int save(void)
{
	FILE *f = fopen(getenv("JCOMM_DEVICE"), "w");
	if (!f) return 0;
	fprintf(f, "%s\n%s\n%s", head, clk, recs);
	return fclose(f) == 0;
}

/* Splits the records into lines and counts them. */
static int count(void)
{
	int n = 0;
	for (char *r = recs; *r; r = cut(r)) n++;
	return n;
}

static jlong field(int i)
{
	return opened && load() ? info[i] : -1;
}

JNIEXPORT jlong JNICALL J(OpenDevice)(JNIEnv *env, jclass c, jobject driver)
{
	jclass d = (*env)->GetObjectClass(env, driver);
	jstring name = (*env)->GetObjectField(env, driver, (*env)->GetFieldID(env, d, "deviceName", "Ljava/lang/String;"));
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(deviceName, sizeof deviceName, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	fd = (*env)->GetIntField(env, driver, (*env)->GetFieldID(env, d, "fd", "I"));
	vendorId = (*env)->GetIntField(env, driver, (*env)->GetFieldID(env, d, "vendorId", "I"));
	productId = (*env)->GetIntField(env, driver, (*env)->GetFieldID(env, d, "productId", "I"));
	opened = load();
	return opened ? 0 : -1;
}

JNIEXPORT jlong JNICALL J(CloseDevice)(JNIEnv *env, jclass c)
{
	if (!opened) return -1;
	opened = 0;
	return 0;
}

JNIEXPORT jlong JNICALL J(GetDeviceId)(JNIEnv *env, jclass c) { return field(0); }

JNIEXPORT jlong JNICALL J(GetDeviceType)(JNIEnv *env, jclass c) { return field(1); }

JNIEXPORT jlong JNICALL J(GetProtocol)(JNIEnv *env, jclass c) { return field(2); }

JNIEXPORT jlong JNICALL J(Verify)(JNIEnv *env, jclass c, jint t)
{
	return field(3) >= 0 && info[3] == t ? 0 : -1;
}

JNIEXPORT jlong JNICALL J(GetSoVer)(JNIEnv *env, jclass c) { return 1; }

JNIEXPORT jobject JNICALL J(GetManufacturer)(JNIEnv *env, jclass c)
{
	jclass v = (*env)->FindClass(env, "com/fennoto/jdevicelib/JValue");
	jobject value = (*env)->AllocObject(env, v);
	jlong ret = field(0) < 0 ? -1 : 0;
	(*env)->SetLongField(env, value, (*env)->GetFieldID(env, v, "result", "J"), ret);
	if (ret == 0)
		(*env)->SetObjectField(env, value, (*env)->GetFieldID(env, v, "value", "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, head + manufacturer));
	return value;
}

JNIEXPORT jlong JNICALL J(SetDateTime)(JNIEnv *env, jclass c, jint year, jint month, jint date, jint hour, jint minute, jint second)
{
	char line[32];
	if (field(0) < 0 || year < 0 || year > 9999 || month < 1 || month > 12 || date < 1 || date > 31
			|| hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59)
		return -1;
	snprintf(line, sizeof line, "%04d-%02d-%02d %02d:%02d:%02d", year, month, date, hour, minute, second);
	clk = line;
	return save() ? 0 : -2;
}

JNIEXPORT jlong JNICALL J(ClearRecords)(JNIEnv *env, jclass c, jobject listener)
{
	if (field(0) < 0) return -1;
	int n = count();
	recs = "";
	int ok = save();
	(*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onFinished", "(I)V"), ok);
	return ok ? n : -2;
}

/* Writes the records, one a line, to fileName in the app's external files dir, then zips it when
 * compress is set. */
JNIEXPORT jlong JNICALL J(GetRecords2)(JNIEnv *env, jclass c, jstring fileName, jint compress, jobject listener)
{
	if (field(0) < 0) return -1;
	jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
	jobject app = (*env)->CallStaticObjectMethod(env, at, (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;"));
	jobject dir = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app),
			"getExternalFilesDir", "(Ljava/lang/String;)Ljava/io/File;"), NULL);
	jstring dirName = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "toString", "()Ljava/lang/String;"));
	const char *d = (*env)->GetStringUTFChars(env, dirName, NULL), *f = (*env)->GetStringUTFChars(env, fileName, NULL);
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", d, f);
	(*env)->ReleaseStringUTFChars(env, dirName, d);
	(*env)->ReleaseStringUTFChars(env, fileName, f);

	jclass l = (*env)->GetObjectClass(env, listener);
	jmethodID onGetRecords = (*env)->GetMethodID(env, l, "onGetRecords", "(II)V");
	FILE *out = fopen(path, "w");
	int total = count(), n = 0;
	for (char *r = recs; out && n < total; r += strlen(r) + 1) {
		fprintf(out, "%s\n", r);
		(*env)->CallVoidMethod(env, listener, onGetRecords, ++n, total);
	}
	int ok = out && fclose(out) == 0;
	if (ok && compress) {
		jclass u = (*env)->FindClass(env, "com/fennoto/device/Utils");
		ok = (*env)->CallStaticIntMethod(env, u, (*env)->GetStaticMethodID(env, u, "compressFile",
				"(Landroid/content/Context;Ljava/lang/String;)I"), app, fileName) == 0;
	}
	(*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, l, "onFinished", "(I)V"), ok);
	return ok ? n : -2;
}

JNIEXPORT jlong JNICALL J(GetRecords)(JNIEnv *env, jclass c, jstring fileName, jobject listener)
{
	return J(GetRecords2)(env, c, fileName, 0, listener);
}
