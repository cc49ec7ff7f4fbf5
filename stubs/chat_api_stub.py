#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible chat server the app talks to (for local runs and tests).

Listens on 127.0.0.1 only and answers POST {any prefix}/chat/completions the two ways the app's
LlmClient asks: streamed (`"stream": true`, server-sent events: one reasoning_content delta, then
content deltas, then `data: [DONE]`) and not streamed (JSON with choices[0].message.content).
Every answer is computed from the request:
  - chat: a reply built from the last user message ("收到：<message>（N 字）");
  - distill (system prompt "你只输出严格的 JSON…", conversation after "对话内容：" as
    "[用户]: …" lines): a JSON array with one memory per user line
    ({"type": "fact", "content": "用户说：<line>", "keywords": first words, "importance": 3}).
Requests without a non-empty bearer token get 401.

Usage: python3 stubs/chat_api_stub.py [port]   (default 18080; 0 picks a free port)
Base URL for the app: http://127.0.0.1:<port>/v1 (any prefix works).
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# a word: a Latin/digit run, or two Chinese characters
WORD = re.compile(r"[A-Za-z0-9_]+|[\u4e00-\u9fff]{1,2}")


def last_user_message(messages):
    for m in reversed(messages):
        if m.get("role") == "user":
            return str(m.get("content") or "")
    return ""


def is_distill(messages):
    return any("严格的 JSON" in str(m.get("content") or "") for m in messages if m.get("role") == "system") \
        or "对话内容：" in last_user_message(messages)


def distill_answer(prompt):
    """One memory per "[用户]: …" line of the conversation in the distill prompt."""
    conv = prompt.split("对话内容：", 1)[-1].split("输出格式", 1)[0]
    memories = []
    for line in conv.splitlines():
        line = line.strip()
        if not line.startswith("[用户]:"):
            continue
        said = line[len("[用户]:"):].strip()
        if not said:
            continue
        words = WORD.findall(said)[:3]
        memories.append({
            "type": "fact",
            "content": "用户说：" + said,
            "keywords": ",".join(words),
            "importance": 3,
        })
    return json.dumps(memories, ensure_ascii=False)


def chat_answer(messages):
    """(reasoning, reply) derived from the last user message."""
    text = last_user_message(messages)
    reasoning = "用户发来 %d 字的消息（对话共 %d 条），照原文回一句。" % (len(text), len(messages))
    return reasoning, "收到：%s（%d 字）" % (text, len(text))


def pieces(text, size=4):
    return [text[i:i + size] for i in range(0, len(text), size)] or [""]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, message):
        self.send_json(status, {"error": {"message": message, "type": "invalid_request_error"}})

    def do_GET(self):
        self.error(404, "only POST .../chat/completions is served")

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.error(404, "unknown path " + self.path)
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or not auth[len("Bearer "):].strip():
            return self.error(401, "missing bearer token")
        try:
            req = json.loads(raw.decode("utf-8"))
            messages = req["messages"]
            assert isinstance(messages, list)
        except Exception:
            return self.error(400, "body must be JSON with a messages list")
        model = req.get("model") or "stub"
        if is_distill(messages):
            reasoning, answer = "按提示词提炼对话里的用户发言。", distill_answer(last_user_message(messages))
        else:
            reasoning, answer = chat_answer(messages)
        if req.get("stream"):
            self.stream(model, reasoning, answer)
        else:
            self.send_json(200, {
                "id": "chatcmpl-stub", "object": "chat.completion", "created": int(time.time()),
                "model": model,
                "choices": [{"index": 0, "finish_reason": "stop",
                             "message": {"role": "assistant", "content": answer}}],
            })

    def stream(self, model, reasoning, answer):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

        def send(data):
            chunk = ("data: %s\n\n" % data).encode("utf-8")
            self.wfile.write(b"%x\r\n%s\r\n" % (len(chunk), chunk))
            self.wfile.flush()
            time.sleep(0.02)

        def delta(d, finish=None):
            return json.dumps({
                "id": "chatcmpl-stub", "object": "chat.completion.chunk", "created": int(time.time()),
                "model": model, "choices": [{"index": 0, "delta": d, "finish_reason": finish}],
            }, ensure_ascii=False)

        # like real servers: the field not in use is sent as null
        send(delta({"role": "assistant", "content": None, "reasoning_content": reasoning}))
        for p in pieces(answer):
            send(delta({"content": p, "reasoning_content": None}))
        send(delta({}, "stop"))
        send("[DONE]")
        self.wfile.write(b"0\r\n\r\n")
        self.wfile.flush()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("chat API stub on http://127.0.0.1:%d\n" % server.server_address[1])
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
