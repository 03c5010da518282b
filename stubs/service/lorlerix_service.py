#!/usr/bin/env python3
"""Stand-in for the vulnerability service, for this project's tests and runs (not the real service).

Usage: lorlerix_service.py PORT DATA_FILE [INVENTORY_FILE]
Listens on 127.0.0.1:PORT (0 picks a free port) and prints "listening on 127.0.0.1:<port>".
It answers JSON POSTs, every answer computed from the request, the data file and the inventory
file (default inventory.json in the working folder):
  to the agent URL (any path but /api/v1.4), by "requestType":
    UPDATE_INVENTORY       appends the request to the inventory file; answers the organization and,
                           per project name, an id and details (projectName, projectToken), all
                           derived from the organization token and the name
    CHECK_VULNERABILITIES  answers sha1ToVulnerabilitiesMap: for each dependency whose sha1 (or
                           additionalSha1 when it has none) the data file lists, its vulnerabilities;
                           when the data file has "viaEnabled": false, the error
                           "Server error: VIA is not Enabled in this Organization"
  to /api/v1.4:
    getOrganizationCapabilities    the data file's "capabilities"
    getOrganizationProjectsByName  the stored projects named the request's projectName, each with
                                   its projectToken and a projectUuid derived from the token
Errors come back as {"errorMessage": "..."}.
Data file: {"organization": "...", "viaEnabled": true, "capabilities": {...},
            "vulnerabilities": {"<sha1>": [{"name": "CVE-...", "vulnerableEntities":
            [{"element": "...", "startLine": 1, "endLine": 2}], "elements": ["..."]}]}}
"""
import hashlib
import json
import os
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API_PATH = "/api/v1.4"
VIA_NOT_ENABLED = "Server error: VIA is not Enabled in this Organization"
LOCK = threading.Lock()


def load(path, default):
    if not os.path.exists(path):
        return default
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def project_name(project):
    return (project.get("coordinates") or {}).get("artifactId") or ""


def project_token(org_token, name):
    return hashlib.sha1(("%s/%s" % (org_token, name)).encode("utf-8")).hexdigest()[:32]


def dependencies(items):
    for dependency in items or []:
        yield dependency
        yield from dependencies(dependency.get("children"))


def update_inventory(request, data, inventory_file):
    with LOCK:
        stored = load(inventory_file, [])
        stored.append(request)
        with open(inventory_file, "w", encoding="utf-8") as f:
            json.dump(stored, f, indent=2)
    ids, details = {}, {}
    for project in request.get("projects") or []:
        name = project_name(project)
        token = project_token(request.get("orgToken"), name)
        ids[name] = int(token[:8], 16)
        details[name] = {"projectName": name, "projectToken": token}
    return {"organization": data.get("organization"), "projectNamesToIds": ids, "projectNamesToDetails": details}


def check_vulnerabilities(request, data):
    if data.get("viaEnabled") is False:
        return {"errorMessage": VIA_NOT_ENABLED}
    known = data.get("vulnerabilities") or {}
    found = {}
    for project in request.get("projects") or []:
        for dependency in dependencies(project.get("dependencies")):
            key = dependency.get("sha1") or dependency.get("additionalSha1")
            if key in known:
                found[key] = [dict({"vulnerableEntities": [], "elements": []}, **v) for v in known[key]]
    return {"sha1ToVulnerabilitiesMap": found}


def projects_by_name(request, inventory_file):
    projects = {}
    with LOCK:
        stored = load(inventory_file, [])
    for update in stored:
        for project in update.get("projects") or []:
            name = project_name(project)
            token = project_token(update.get("orgToken"), name)
            if name == request.get("projectName"):
                projects[token] = {"projectToken": token, "projectName": name,
                                   "projectUuid": str(uuid.UUID(hex=token))}
    return {"projects": list(projects.values())}


def answer(path, request, data_file, inventory_file):
    data = load(data_file, {})
    request_type = request.get("requestType")
    if path.rstrip("/") == API_PATH:
        if request_type == "getOrganizationCapabilities":
            return {"capabilities": data.get("capabilities") or {}}
        if request_type == "getOrganizationProjectsByName":
            return projects_by_name(request, inventory_file)
    else:
        if request_type == "UPDATE_INVENTORY":
            return update_inventory(request, data, inventory_file)
        if request_type == "CHECK_VULNERABILITIES":
            return check_vulnerabilities(request, data)
    return {"errorMessage": "Unknown request type %s at %s" % (request_type, path)}


def main(argv):
    if len(argv) not in (3, 4):
        sys.exit(__doc__)
    port, data_file = int(argv[1]), os.path.abspath(argv[2])
    inventory_file = os.path.abspath(argv[3] if len(argv) == 4 else "inventory.json")

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            try:
                length = int(self.headers.get("Content-Length") or 0)
                request = json.loads(self.rfile.read(length) or b"{}")
                reply = answer(self.path, request, data_file, inventory_file)
            except (ValueError, OSError) as e:
                reply = {"errorMessage": "Bad request: %s" % e}
            body = json.dumps(reply).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            sys.stderr.write("%s\n" % (fmt % args))

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv)
