/*
 * rel-downloader: the loader library behind com.peltavel.downloader.JniHelper, over libcurl.
 *
 * File loads (nativeLoadEx) run on threads of their own and queue their events; the events reach
 * JniHelper.process on the thread that calls nativeTimerMainHandle or nativeLoadEventHandle:
 * 2 started, 3 bytes received (resultLen is the increment, endPos the load's last byte once
 * known), 4 done, 5 failed. Data loads
 * (nativeLoadData) post their body and answer JniHelper.processData from their own thread.
 */
#include <jni.h>
#include <curl/curl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FILE_OK 4
#define FILE_FAIL 5
#define MAX_HOSTS 32

typedef struct load {
	long id;
	char *url, *path, *post;
	long start, end;
	volatile int abort;
	int send_data;
	struct load *next;
} load_t;

typedef struct event {
	long id, len, begin, end;
	int code;
	char *url, *msg;
	unsigned char *data;
	struct event *next;
} event_t;

typedef struct queue {
	event_t *head, *tail;
} queue_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jclass helper;
static load_t *loads;
static long next_id = 1;
static queue_t load_events, cmd_events;
static char *hosts[MAX_HOSTS];
static int host_count;
static char user_path[1024];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	curl_global_init(CURL_GLOBAL_ALL);
	return JNI_VERSION_1_6;
}

/* FindClass on a native thread does not see the app's class loader: keep the caller's class. */
static void keep(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (helper == NULL)
		helper = (*env)->NewGlobalRef(env, cls);
	pthread_mutex_unlock(&lock);
}

static char *dup_string(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void call_static(JNIEnv *env, const char *name) {
	jmethodID m = (*env)->GetStaticMethodID(env, helper, name, "()V");
	(*env)->CallStaticVoidMethod(env, helper, m);
}

static void push(queue_t *q, event_t *e) {
	if (q->tail)
		q->tail->next = e;
	else
		q->head = e;
	q->tail = e;
}

/* Queues a load event; byte counts of one load without data follow each other as one event. */
static void queue_event(queue_t *q, load_t *l, int code, const char *msg, const void *data, long len) {
	pthread_mutex_lock(&lock);
	if (code == 3 && data == NULL && q->tail && q->tail->id == l->id && q->tail->code == 3
			&& q->tail->data == NULL) {
		q->tail->len += len;
	} else {
		event_t *e = calloc(1, sizeof(event_t));
		e->id = l->id;
		e->code = code;
		e->url = strdup(l->url ? l->url : "");
		e->msg = msg ? strdup(msg) : NULL;
		e->len = len;
		e->begin = l->start;
		e->end = l->end;
		if (data) {
			e->data = malloc(len);
			memcpy(e->data, data, len);
		}
		push(q, e);
	}
	pthread_mutex_unlock(&lock);
}

static event_t *take_all(queue_t *q) {
	pthread_mutex_lock(&lock);
	event_t *e = q->head;
	q->head = q->tail = NULL;
	pthread_mutex_unlock(&lock);
	return e;
}

static jbyteArray to_bytes(JNIEnv *env, const void *data, long len) {
	if (data == NULL)
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
	return a;
}

static void free_event(JNIEnv *env, event_t *e, jobject a, jobject b, jobject c) {
	if (a) (*env)->DeleteLocalRef(env, a);
	if (b) (*env)->DeleteLocalRef(env, b);
	if (c) (*env)->DeleteLocalRef(env, c);
	free(e->url);
	free(e->msg);
	free(e->data);
	free(e);
}

static void remove_load(load_t *l) {
	pthread_mutex_lock(&lock);
	for (load_t **p = &loads; *p; p = &(*p)->next) {
		if (*p == l) {
			*p = l->next;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	free(l->url);
	free(l->path);
	free(l->post);
	free(l);
}

static int progress(void *p, curl_off_t dt, curl_off_t dn, curl_off_t ut, curl_off_t un) {
	return ((load_t *)p)->abort;
}

static struct curl_slist *host_list(void) {
	struct curl_slist *list = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < host_count; i++)
		list = curl_slist_append(list, hosts[i]);
	pthread_mutex_unlock(&lock);
	return list;
}

static CURL *open_curl(load_t *l, struct curl_slist *list) {
	CURL *c = curl_easy_init();
	curl_easy_setopt(c, CURLOPT_URL, l->url);
	curl_easy_setopt(c, CURLOPT_CONNECT_TO, list);
	curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
	curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
	curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 10L);
	curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
	curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, progress);
	curl_easy_setopt(c, CURLOPT_XFERINFODATA, l);
	return c;
}

typedef struct sink {
	load_t *load;
	CURL *curl;
	FILE *file;
	unsigned char *buf;
	size_t len;
} sink_t;

static size_t write_file(char *ptr, size_t size, size_t n, void *p) {
	sink_t *s = p;
	size_t len = size * n;
	curl_off_t length;
	if (fwrite(ptr, 1, len, s->file) != len)
		return 0;
	/* A load to the end of the file learns its end from the answer's length. */
	if (s->load->end <= 0 && curl_easy_getinfo(s->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &length) == CURLE_OK
			&& length > 0)
		s->load->end = s->load->start + length - 1;
	queue_event(&load_events, s->load, 3, NULL, s->load->send_data ? ptr : NULL, len);
	return len;
}

static size_t write_buffer(char *ptr, size_t size, size_t n, void *p) {
	sink_t *s = p;
	size_t len = size * n;
	s->buf = realloc(s->buf, s->len + len + 1);
	memcpy(s->buf + s->len, ptr, len);
	s->len += len;
	return len;
}

/* A ranged GET appended to the part file; end 0 reads to the end of the file. */
static void *run_file_load(void *p) {
	load_t *l = p;
	sink_t s = { l, NULL, NULL, NULL, 0 };
	char range[64];
	CURLcode rc = CURLE_WRITE_ERROR;
	queue_event(&load_events, l, 2, NULL, NULL, 0);
	s.file = fopen(l->path, "ab");
	if (s.file) {
		struct curl_slist *list = host_list();
		CURL *c = s.curl = open_curl(l, list);
		if (l->end > 0)
			snprintf(range, sizeof range, "%ld-%ld", l->start, l->end);
		else
			snprintf(range, sizeof range, "%ld-", l->start);
		if (l->start > 0 || l->end > 0)
			curl_easy_setopt(c, CURLOPT_RANGE, range);
		curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, write_file);
		curl_easy_setopt(c, CURLOPT_WRITEDATA, &s);
		rc = curl_easy_perform(c);
		curl_easy_cleanup(c);
		curl_slist_free_all(list);
		fclose(s.file);
	}
	if (rc == CURLE_OK)
		queue_event(&load_events, l, 4, NULL, NULL, 0);
	else
		queue_event(&load_events, l, 5, s.file ? curl_easy_strerror(rc) : "cannot open file", NULL, 0);
	remove_load(l);
	return NULL;
}

/* A POST of the load's body; the answer goes to JniHelper.processData from this thread. */
static void *run_data_load(void *p) {
	load_t *l = p;
	sink_t s = { l, NULL, NULL, NULL, 0 };
	struct curl_slist *list = host_list();
	CURL *c = open_curl(l, list);
	curl_easy_setopt(c, CURLOPT_POSTFIELDS, l->post ? l->post : "");
	curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, write_buffer);
	curl_easy_setopt(c, CURLOPT_WRITEDATA, &s);
	CURLcode rc = curl_easy_perform(c);
	curl_easy_cleanup(c);
	curl_slist_free_all(list);

	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	jstring url = (*env)->NewStringUTF(env, l->url);
	jbyteArray data = rc == CURLE_OK ? to_bytes(env, s.buf ? s.buf : (unsigned char *)"", s.len) : NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, helper, "processData", "(IJLjava/lang/String;[BJ)V");
	(*env)->CallStaticVoidMethod(env, helper, m, rc == CURLE_OK ? FILE_OK : FILE_FAIL,
			(jlong)l->id, url, data, (jlong)(rc == CURLE_OK ? s.len : 0));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*jvm)->DetachCurrentThread(jvm);
	free(s.buf);
	remove_load(l);
	return NULL;
}

static long start_load(load_t *l, void *(*run)(void *)) {
	pthread_t t;
	pthread_mutex_lock(&lock);
	l->id = next_id++;
	l->next = loads;
	loads = l;
	pthread_mutex_unlock(&lock);
	if (pthread_create(&t, NULL, run, l) != 0) {
		remove_load(l);
		return -1;
	}
	pthread_detach(t);
	return l->id;
}

static void abort_loads(long id) {
	pthread_mutex_lock(&lock);
	for (load_t *l = loads; l; l = l->next)
		if (id == 0 || l->id == id)
			l->abort = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeInit(JNIEnv *env, jclass cls, jstring path) {
	keep(env, cls);
	char *p = dup_string(env, path);
	snprintf(user_path, sizeof user_path, "%s", p ? p : "");
	free(p);
	call_static(env, "startMainTimer");
}

/* JniHelper.Exit has stopped the loads and its timer already; a manager started since keeps its own. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeExit(JNIEnv *env, jclass cls) {
	keep(env, cls);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeStop(JNIEnv *env, jclass cls, jlong id) {
	if (id > 0)
		abort_loads(id);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeStopAll(JNIEnv *env, jclass cls) {
	abort_loads(0);
}

/* Delivers the queued file-load events to JniHelper.process on this thread. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeLoadEventHandle(JNIEnv *env, jclass cls) {
	keep(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, helper, "process",
			"(JLjava/lang/String;ILjava/lang/String;[BJJJ)V");
	for (event_t *e = take_all(&load_events), *next; e; e = next) {
		next = e->next;
		jstring url = (*env)->NewStringUTF(env, e->url);
		jstring msg = e->msg ? (*env)->NewStringUTF(env, e->msg) : NULL;
		jbyteArray data = to_bytes(env, e->data, e->len);
		(*env)->CallStaticVoidMethod(env, helper, m, (jlong)e->id, url, e->code, msg, data,
				(jlong)e->len, (jlong)e->begin, (jlong)e->end);
		free_event(env, e, url, msg, data);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

/* Delivers the results of file commands to JniHelper.processFile on this thread. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeCmdEventHandle(JNIEnv *env, jclass cls) {
	keep(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, helper, "processFile", "(IJLjava/lang/String;)V");
	for (event_t *e = take_all(&cmd_events), *next; e; e = next) {
		next = e->next;
		jstring path = (*env)->NewStringUTF(env, e->url);
		(*env)->CallStaticVoidMethod(env, helper, m, e->code, (jlong)e->id, path);
		free_event(env, e, path, NULL, NULL);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeTimerMainHandle(JNIEnv *env, jclass cls) {
	Java_com_peltavel_downloader_JniHelper_nativeCmdEventHandle(env, cls);
	if (!(*env)->ExceptionCheck(env))
		Java_com_peltavel_downloader_JniHelper_nativeLoadEventHandle(env, cls);
}

/* Appends srcFile to dstFile. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeFileCat(JNIEnv *env, jclass cls, jstring dstFile, jstring srcFile) {
	char *dst = dup_string(env, dstFile), *src = dup_string(env, srcFile);
	FILE *in = src ? fopen(src, "rb") : NULL, *out = dst ? fopen(dst, "ab") : NULL;
	int ok = in && out;
	char buf[65536];
	size_t n;
	while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0)
		ok = fwrite(buf, 1, n, out) == n;
	if (in) fclose(in);
	if (out) fclose(out);
	load_t l = { 0, dst };
	queue_event(&cmd_events, &l, ok ? FILE_OK : FILE_FAIL, NULL, NULL, 0);
	free(dst);
	free(src);
}

JNIEXPORT jlong JNICALL Java_com_peltavel_downloader_JniHelper_nativeLoadEx(JNIEnv *env, jclass cls,
		jstring url, jstring path, jstring name, jstring token, jlong starpos, jlong endpos) {
	keep(env, cls);
	if (url == NULL || path == NULL)
		return 0;
	load_t *l = calloc(1, sizeof(load_t));
	char *dir = dup_string(env, path), *file = dup_string(env, name);
	l->url = dup_string(env, url);
	l->path = malloc(strlen(user_path) + strlen(dir) + (file ? strlen(file) : 0) + 1);
	sprintf(l->path, "%s%s%s", dir[0] == '/' ? "" : user_path, dir, file ? file : "");
	free(dir);
	free(file);
	l->start = starpos;
	l->end = endpos;
	return start_load(l, run_file_load);
}

JNIEXPORT jlong JNICALL Java_com_peltavel_downloader_JniHelper_nativeLoadData(JNIEnv *env, jclass cls, jstring url, jstring token) {
	keep(env, cls);
	if (url == NULL)
		return 0;
	load_t *l = calloc(1, sizeof(load_t));
	l->url = dup_string(env, url);
	l->post = dup_string(env, token);
	return start_load(l, run_data_load);
}

/* With isSendData set, the load's byte events carry the bytes received. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeRegisterNotifyParam(JNIEnv *env, jclass cls, jlong id, jint isSendData) {
	pthread_mutex_lock(&lock);
	for (load_t *l = loads; l; l = l->next)
		if (l->id == id)
			l->send_data = isSendData;
	pthread_mutex_unlock(&lock);
}

/* Later requests to host go to ip:port instead; a host mapped again takes the new address. */
JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeAddHost(JNIEnv *env, jclass cls, jstring host, jstring ip, jlong port) {
	char *h = dup_string(env, host), *a = dup_string(env, ip);
	char entry[512], prefix[300];
	snprintf(prefix, sizeof prefix, "%s::", h);
	snprintf(entry, sizeof entry, "%s::%s:%ld", h, a, (long)port);
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < host_count && strncmp(hosts[i], prefix, strlen(prefix)) != 0)
		i++;
	if (i < MAX_HOSTS) {
		free(i < host_count ? hosts[i] : NULL);
		hosts[i] = strdup(entry);
		if (i == host_count)
			host_count++;
	}
	pthread_mutex_unlock(&lock);
	free(h);
	free(a);
}
