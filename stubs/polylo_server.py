#!/usr/bin/env python3
"""Stand-in for the Polylo server, for running the polylo CLI on this machine.

It serves the HTTP API endpoints that PolyloApi calls, on an in-memory store that is lost
when it stops. No AI runs here: a machine translation is the language code in brackets
before the base text. Python 3 standard library only.

    python3 stubs/polylo_server.py --port 8089 --token dev-token [--project demo] [--base en] [--languages de,fr]
"""
import argparse
import copy
import io
import json
import math
import re
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

RATE_USD_PER_WORD = 0.0005
BUDGET_USD = 10.0
PLACEHOLDER = re.compile(r"\{[A-Za-z0-9_.]+\}|%(?:\d+\$)?[sdf@]")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Store:
    def __init__(self, slug, base, languages):
        self.slug, self.base = slug, base
        self.languages = [base] + [lang for lang in languages if lang != base]
        self.keys = {}  # id -> key with its base value
        self.translations = {}  # (key id, language) -> {"text" or "forms", "status", "version"}
        self.next_key = 1
        self.jobs = {}
        self.spent = 0.0
        self.releases = 0
        self.changed = False  # a translation or base text changed since the last release
        self.listings = {}  # zip entry name -> bytes

    # ---- helpers
    def live_keys(self, namespace=None):
        return [k for k in sorted(self.keys.values(), key=lambda k: k["id"])
                if not k["archived"] and (namespace is None or k["namespace"] == namespace)]

    def translation(self, key_id, lang):
        return self.translations.get((key_id, lang)) or {"status": "EMPTY", "version": 0}

    def require_language(self, lang):
        if lang not in self.languages:
            raise ApiError(404, f"language {lang} is not in project {self.slug}")

    def add_key(self, namespace, name, value, description="", max_length=None, tags=None):
        key = {"id": self.next_key, "namespace": namespace, "name": name, "description": description,
               "maxLength": max_length, "isPlural": "forms" in value, "tags": tags or [],
               "archived": False, "value": value}
        self.keys[key["id"]] = key
        self.next_key += 1
        self.changed = True
        return key

    # ---- /api/v1/project
    def project(self):
        progress, keys = [], self.live_keys()
        for lang in self.languages:
            counts = {"ready": 0, "needsReview": 0, "outdated": 0, "empty": 0}
            for k in keys:
                status = "REVIEWED" if lang == self.base else self.translation(k["id"], lang)["status"]
                field = {"REVIEWED": "ready", "MACHINE": "ready", "NEEDS_REVIEW": "needsReview",
                         "OUTDATED": "outdated"}.get(status, "empty")
                counts[field] += 1
            total = len(keys)
            percent = 100 if lang == self.base or total == 0 else counts["ready"] * 100 // total
            progress.append({"language": lang, "percent": percent, "total": total, **counts})
        return {"project": {"slug": self.slug, "baseLanguage": self.base},
                "languages": [{"code": lang, "status": "ACTIVE"} for lang in self.languages],
                "progress": progress}

    # ---- /api/v1/files/import
    def import_file(self, q, body):
        lang, namespace = q.get("lang", ""), q.get("namespace", "")
        self.require_language(lang)
        entries = parse_file(q, body, lang)
        counts = dict.fromkeys(["added", "changed", "unchanged", "missing", "restored", "skipped"], 0)
        warnings, archived = [], 0
        by_name = {k["name"]: k for k in self.keys.values() if k["namespace"] == namespace}
        if lang == self.base:
            for name, value in entries.items():
                key = by_name.get(name)
                if key is None:
                    self.add_key(namespace, name, value)
                    counts["added"] += 1
                    continue
                restored = key["archived"]
                if restored:
                    key["archived"], self.changed = False, True
                    counts["restored"] += 1
                if key["value"] != value:
                    key["value"], key["isPlural"] = value, "forms" in value
                    for other in self.languages[1:]:
                        t = self.translations.get((key["id"], other))
                        if t and t["status"] != "EMPTY":
                            t["status"] = "OUTDATED"
                    counts["changed"] += 1
                    self.changed = True
                elif not restored:
                    counts["unchanged"] += 1
            for key in self.live_keys(namespace):
                if key["name"] not in entries:
                    counts["missing"] += 1
                    if q.get("archiveMissing") == "true":
                        key["archived"] = True
                        archived += 1
        else:
            for name, value in entries.items():
                key = by_name.get(name)
                if key is None or key["archived"]:
                    counts["skipped"] += 1
                    warnings.append(f"{name}: no such key in the base language")
                    continue
                if not (value.get("text") or any((value.get("forms") or {}).values())):
                    counts["skipped"] += 1
                    warnings.append(f"{name}: empty value")
                    continue
                t = self.translations.get((key["id"], lang))
                if t and t["status"] != "EMPTY" and t.get("text") == value.get("text") \
                        and t.get("forms") == value.get("forms"):
                    counts["unchanged"] += 1
                    if q.get("reviewed") == "true" and t["status"] != "REVIEWED":
                        t["status"] = "REVIEWED"
                        self.changed = True
                    continue
                counts["added" if not t or t["status"] == "EMPTY" else "changed"] += 1
                status = "NEEDS_REVIEW" if q.get("review") == "true" else "REVIEWED"
                self.translations[(key["id"], lang)] = {**value, "status": status,
                                                        "version": (t["version"] if t else 0) + 1}
                self.changed = True
        return {"language": lang, "counts": counts, "archived": archived, "warnings": warnings}

    # ---- /api/v1/files/export
    def export_file(self, q):
        fmt, namespace = q.get("format", ""), q.get("namespace", "")
        langs = [lang for lang in q.get("lang", "").split(",") if lang]
        for lang in langs:
            self.require_language(lang)
        statuses = {s for s in q.get("status", "").split(",") if s}

        def values(lang):
            out = {}
            for k in self.live_keys(namespace):
                if lang == self.base:
                    out[k["name"]] = k["value"]
                    continue
                t = self.translation(k["id"], lang)
                if t["status"] != "EMPTY" and (not statuses or t["status"] in statuses):
                    out[k["name"]] = {f: t[f] for f in ("text", "forms") if f in t}
            return out

        if fmt == "xcstrings":
            strings = {}
            for lang in langs:
                for name, v in values(lang).items():
                    if "text" in v:
                        loc = strings.setdefault(name, {"localizations": {}})["localizations"]
                        loc[lang] = {"stringUnit": {"state": "translated", "value": v["text"]}}
            return dump({"sourceLanguage": self.base, "strings": strings, "version": "1.0"})
        if len(langs) != 1:
            raise ApiError(400, f"format {fmt} takes exactly one language")
        plain = {name: v.get("text", v.get("forms")) for name, v in values(langs[0]).items()}
        if fmt == "json":
            return dump(plain)
        if fmt == "content-json":
            group_by = q.get("groupBy") or "id"
            groups = {}
            for name, text in plain.items():
                group, _, field = name.rpartition(".")
                groups.setdefault(group, {group_by: group})[field] = text
            doc = list(groups.values())
            for part in reversed([p for p in q.get("items", "").split(".") if p]):
                doc = {part: doc}
            return dump(doc)
        raise ApiError(400, f"unknown format {fmt}")

    # ---- /api/v1/ai-jobs
    def units(self, languages, key_ids):
        for lang in languages:
            if lang not in self.languages:
                raise ApiError(400, f"language {lang} is not in project {self.slug}")
        langs = [lang for lang in languages or self.languages[1:] if lang != self.base]
        return [(k["id"], lang) for lang in langs for k in self.live_keys()
                if (not key_ids or k["id"] in key_ids)
                and self.translation(k["id"], lang)["status"] in ("EMPTY", "OUTDATED")]

    def words(self, key_id):
        return len(" ".join(texts(self.keys[key_id]["value"])).split())

    def start_job(self, body):
        units = self.units(body.get("languages") or [], set(body.get("keyIds") or []))
        words = sum(self.words(key_id) for key_id, _ in units)
        cost = round(words * RATE_USD_PER_WORD, 6)
        if body.get("dryRun"):
            return {"units": len(units), "words": words, "costUsd": cost, "model": "stand-in",
                    "budgetLeftUsd": round(BUDGET_USD - self.spent, 6)}
        job = {"id": len(self.jobs) + 1, "status": "QUEUED", "units": units, "doneUnits": 0,
               "tmUnits": 0, "failedUnits": 0, "costUsd": 0.0, "error": None}
        self.jobs[job["id"]] = job
        return {"id": job["id"], "status": "QUEUED", "totalUnits": len(units), "estimatedCostUsd": cost}

    def poll_job(self, job_id):
        job = self.jobs.get(job_id)
        if job is None:
            raise ApiError(404, f"no job {job_id}")
        if job["status"] in ("QUEUED", "RUNNING"):
            total = len(job["units"])
            step = max(1, math.ceil(total / 3))
            for key_id, lang in job["units"][job["doneUnits"]:job["doneUnits"] + step]:
                self.translate_unit(job, key_id, lang)
                job["doneUnits"] += 1
            job["status"] = "DONE" if job["doneUnits"] >= total else "RUNNING"
        total = len(job["units"])
        return {"id": job["id"], "status": job["status"],
                "percent": 100 if total == 0 else job["doneUnits"] * 100 // total,
                "doneUnits": job["doneUnits"], "totalUnits": total, "tmUnits": job["tmUnits"],
                "failedUnits": job["failedUnits"], "costUsd": round(job["costUsd"], 6), "error": job["error"]}

    def translate_unit(self, job, key_id, lang):
        value = self.keys[key_id]["value"]
        memory = next((self.translations[(k["id"], lang)] for k in self.live_keys()
                       if k["id"] != key_id and k["value"] == value
                       and self.translation(k["id"], lang)["status"] in ("REVIEWED", "MACHINE", "NEEDS_REVIEW")),
                      None)
        if memory:
            new = {f: memory[f] for f in ("text", "forms") if f in memory}
            job["tmUnits"] += 1
        else:
            new = {"text": f"[{lang}] {value['text']}"} if "text" in value else \
                {"forms": {form: f"[{lang}] {text}" for form, text in value["forms"].items()}}
            cost = self.words(key_id) * RATE_USD_PER_WORD
            job["costUsd"] += cost
            self.spent += cost
        old = self.translation(key_id, lang)
        self.translations[(key_id, lang)] = {**new, "status": "MACHINE", "version": old["version"] + 1}
        self.changed = True

    # ---- /api/v1/releases
    def release(self):
        if not self.changed:
            raise ApiError(409, "no translation changed since the last release")
        self.releases += 1
        self.changed = False
        packages = []
        for lang in self.languages[1:]:
            content = {}
            for k in self.live_keys():
                t = self.translation(k["id"], lang)
                if t["status"] in ("REVIEWED", "MACHINE"):
                    name = f"{k['namespace']}.{k['name']}" if k["namespace"] else k["name"]
                    content[name] = t.get("text", t.get("forms"))
            packages.append({"language": lang, "sizeBytes": len(json.dumps(content, ensure_ascii=False,
                                                                           separators=(",", ":")).encode())})
        return {"number": self.releases, "languages": self.languages[1:], "packages": packages}

    # ---- /api/v1/store
    def store_export(self):
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w") as z:
            for name in sorted(self.listings):
                z.writestr(name, self.listings[name])
        return buffer.getvalue()

    def store_import(self, q, body):
        try:
            z = zipfile.ZipFile(io.BytesIO(body))
        except zipfile.BadZipFile:
            raise ApiError(400, "the body is not a zip archive")
        diffs, warnings, found = {}, [], {}
        for name in z.namelist():
            parts = name.split("/")
            if parts[0] != "metadata" or not name.endswith(".txt") or len(parts) < 3:
                continue
            data = z.read(name)
            counts = diffs.setdefault(parts[-2], {"added": 0, "changed": 0, "unchanged": 0})
            if not data.strip():
                warnings.append(f"{name}: empty file")
            old = self.listings.get(name)
            counts["added" if old is None else "unchanged" if old == data else "changed"] += 1
            found[name] = data
        if q.get("dryRun") != "true":
            self.listings.update(found)
        return {"diffs": [{"language": lang, "counts": diffs[lang]} for lang in sorted(diffs)],
                "warnings": warnings}

    # ---- /api/v1/keys
    def qa_issues(self, key, t):
        base = key["value"].get("text") or key["value"].get("forms", {}).get("other", "")
        issues = []
        for text in texts(t):
            issues += [f"placeholder {p} is missing" for p in PLACEHOLDER.findall(base) if p not in text]
            if key["maxLength"] and len(text) > key["maxLength"]:
                issues.append(f"longer than {key['maxLength']} characters")
        return issues

    def search(self, q):
        query, lang, status = q.get("query", "").lower(), q.get("lang", ""), q.get("status", "").upper()
        items = []
        for k in self.live_keys(q["namespace"] if "namespace" in q else None):
            values = [k["value"]] + [t for (key_id, _), t in self.translations.items() if key_id == k["id"]]
            found = [k["name"]] + [text for v in values for text in texts(v)]
            if query and not any(query in text.lower() for text in found):
                continue
            if status and lang:
                t = self.translation(k["id"], lang)
                if (self.qa_issues(k, t) == [] if status == "QA_ERRORS" else t["status"] != status):
                    continue
            translations = [{"language": self.base, **k["value"], "status": "REVIEWED", "version": 0}]
            for other in self.languages[1:]:
                t = self.translation(k["id"], other)
                translations.append({"language": other, "text": t.get("text"), **(
                    {"forms": t["forms"]} if "forms" in t else {}), "status": t["status"], "version": t["version"]})
            items.append({"key": {f: k[f] for f in ("id", "namespace", "name", "description", "maxLength",
                                                    "isPlural")}, "translations": translations})
        limit = int(q.get("limit") or 50)
        return {"items": items[:limit], "total": len(items), "baseLanguage": self.base}

    def create_keys(self, body):
        created, errors = [], []
        for item in body.get("keys") or []:
            name, namespace = item.get("name") or "", item.get("namespace") or ""
            value = item.get("baseValue") or {}
            value = {"forms": value["forms"]} if value.get("forms") else {"text": value.get("text") or ""}
            if not name:
                errors.append({"name": name, "message": "a key needs a name"})
            elif any(k["name"] == name and k["namespace"] == namespace for k in self.keys.values()):
                errors.append({"name": name, "message": f"key {name} already exists in namespace '{namespace}'"})
            else:
                key = self.add_key(namespace, name, value, item.get("description") or "",
                                   item.get("maxLength"), item.get("tags"))
                created.append({"id": key["id"], "name": name})
        return {"created": created, "errors": errors}

    def save_translation(self, key_id, lang, body):
        key = self.keys.get(key_id)
        if key is None:
            raise ApiError(404, f"no key {key_id}")
        self.require_language(lang)
        if lang == self.base:
            raise ApiError(400, "the base language text changes through files/import")
        if not body.get("text") and not body.get("forms"):
            raise ApiError(400, "text or forms is required")
        old = self.translation(key_id, lang)
        if body.get("version") is not None and body["version"] != old["version"]:
            raise ApiError(409, f"the translation is at version {old['version']}, not {body['version']}")
        value = {"forms": body["forms"]} if body.get("forms") else {"text": body["text"]}
        self.translations[(key_id, lang)] = {**value, "status": "NEEDS_REVIEW", "version": old["version"] + 1}
        self.changed = True
        saved = [(other, self.translation(key_id, other)) for other in self.languages[1:]]
        return {"translations": [{"language": other, "status": t["status"], "version": t["version"],
                                  "qaIssues": self.qa_issues(key, t)} for other, t in saved]}


def parse_file(q, body, lang):
    """Reads an uploaded file into {key name: {"text": ...} or {"forms": {...}}}."""
    fmt = q.get("format", "")
    if fmt not in ("json", "xcstrings", "content-json"):
        raise ApiError(400, f"unknown format {fmt}")
    try:
        doc = json.loads(body.decode("utf-8"))
    except ValueError as e:
        raise ApiError(400, f"the file is not JSON: {e}")
    entries = {}
    if fmt == "json":
        if not isinstance(doc, dict):
            raise ApiError(400, "a json file holds an object")
        for name, v in doc.items():
            entries[name] = {"forms": v} if isinstance(v, dict) else {"text": str(v)}
    elif fmt == "xcstrings":
        for name, entry in (doc.get("strings") or {}).items():
            unit = ((entry.get("localizations") or {}).get(lang) or {}).get("stringUnit")
            if unit is not None:
                entries[name] = {"text": unit.get("value", "")}
    else:
        items = doc
        for part in [p for p in q.get("items", "").split(".") if p]:
            items = items.get(part) if isinstance(items, dict) else None
        if not isinstance(items, list):
            raise ApiError(400, f"no array at '{q.get('items', '')}'")
        group_by = q.get("groupBy") or "id"
        fields = [f for f in q.get("translate", "").split(",") if f]
        for obj in items:
            for field in fields:
                if isinstance(obj, dict) and group_by in obj and isinstance(obj.get(field), str):
                    entries[f"{obj[group_by]}.{field}"] = {"text": obj[field]}
    return entries


def texts(value):
    """The strings of a value: its text, or its plural forms."""
    return [value["text"]] if "text" in value else list(value.get("forms", {}).values())


def dump(doc):
    return (json.dumps(doc, ensure_ascii=False, indent=2) + "\n").encode("utf-8")


def make_handler(store, token):
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            self.handle_api("GET")

        def do_POST(self):
            self.handle_api("POST")

        def do_PUT(self):
            self.handle_api("PUT")

        def log_message(self, fmt, *args):
            pass

        def handle_api(self, method):
            url = urlparse(self.path)
            q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                if self.headers.get("Authorization") != f"Bearer {token}":
                    raise ApiError(401, "a valid project token is required")
                with lock:
                    self.route(method, url.path, q, body)
            except ApiError as e:
                self.send(e.status, {"message": str(e)})

        def route(self, method, path, q, body):
            parts = [unquote(p) for p in path.strip("/").split("/")]
            if parts[:2] != ["api", "v1"]:
                raise ApiError(404, f"no such path {path}")
            route = (method, "/".join(parts[2:]))
            if route == ("GET", "project"):
                return self.send(200, store.project())
            if route == ("POST", "files/import"):
                if q.get("dryRun") == "true":
                    return self.send(200, copy.deepcopy(store).import_file(q, body))
                return self.send(200, store.import_file(q, body))
            if route == ("GET", "files/export"):
                return self.send(200, store.export_file(q), "application/json")
            if route == ("POST", "ai-jobs"):
                return self.send(200, store.start_job(self.json_body(body)))
            if method == "GET" and len(parts) == 4 and parts[2] == "ai-jobs" and parts[3].isdigit():
                return self.send(200, store.poll_job(int(parts[3])))
            if route == ("POST", "releases"):
                return self.send(200, store.release())
            if route == ("GET", "store/export"):
                return self.send(200, store.store_export(), "application/zip")
            if route == ("POST", "store/import"):
                return self.send(200, store.store_import(q, body))
            if route == ("GET", "keys"):
                return self.send(200, store.search(q))
            if route == ("POST", "keys"):
                return self.send(200, store.create_keys(self.json_body(body)))
            if method == "PUT" and len(parts) == 6 and parts[2] == "keys" and parts[4] == "translations" \
                    and parts[3].isdigit():
                return self.send(200, store.save_translation(int(parts[3]), parts[5], self.json_body(body)))
            raise ApiError(404, f"no such path {method} {path}")

        @staticmethod
        def json_body(body):
            try:
                doc = json.loads(body.decode("utf-8") or "{}")
            except ValueError as e:
                raise ApiError(400, f"the body is not JSON: {e}")
            if not isinstance(doc, dict):
                raise ApiError(400, "the body must be a JSON object")
            return doc

        def send(self, status, payload, content_type="application/json"):
            data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Polylo server")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--token", required=True)
    parser.add_argument("--project", default="demo")
    parser.add_argument("--base", default="en")
    parser.add_argument("--languages", default="de,fr")
    a = parser.parse_args()
    store = Store(a.project, a.base, [lang.strip() for lang in a.languages.split(",") if lang.strip()])
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(store, a.token))
    print(f"Polylo stand-in server: http://localhost:{a.port}, project {a.project}, "
          f"languages {', '.join(store.languages)}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
