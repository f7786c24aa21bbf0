#!/usr/bin/env python3
"""Stand-ins for the outside servers that fennotra talks to, which cannot be had here; each on a local port.

    python3 stubs/standins.py NAME PORT [DATA_FILE]

clearlydefined  stands in for the ClearlyDefined service: POST /definitions with a JSON array of coordinates answers
                with the definitions of those coordinates that DATA_FILE (an object: coordinates -> definition) holds.
osv             stands in for OSV's vulnerability API: POST /v1/query answers with the records of DATA_FILE (a list of
                OSV records) that affect the asked package (name, ecosystem) and version.
fossid          stands in for a FossID server: POST /api.php answers generate_report with a report that names the scan
                code, report type and selection type, or with an error answer when the username or key is empty.
sw360           stands in for SW360's REST API: components, releases and projects kept in memory and answered in HAL
                form with the ids that it assigns; 401 to a request without a token.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

NAME, PORT = sys.argv[1], int(sys.argv[2])
DATA = json.load(open(sys.argv[3])) if len(sys.argv) > 3 else None
STORE = {'components': {}, 'releases': {}, 'projects': {}}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, content_type='application/json'):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or 'null')

    def do_GET(self):
        self.sw360('GET')

    def do_PATCH(self):
        self.sw360('PATCH')

    def do_POST(self):
        if NAME == 'sw360':
            return self.sw360('POST')
        request, path = self.body(), urlparse(self.path).path
        if NAME == 'clearlydefined' and path == '/definitions':
            return self.reply(200, {c: DATA[c] for c in request if c in DATA})
        if NAME == 'osv' and path == '/v1/query':
            package, version = request['package'], request.get('version')
            vulns = [record for record in DATA if any(
                affected['package'] == {'name': package['name'], 'ecosystem': package['ecosystem']}
                and version in affected.get('versions', []) for affected in record.get('affected', []))]
            return self.reply(200, {'vulns': vulns} if vulns else {})
        if NAME == 'fossid' and path == '/api.php' and request.get('action') == 'generate_report':
            data = request['data']
            if not data.get('username') or not data.get('key'):
                return self.reply(200, {'status': '0', 'error': 'The username or key is not valid.'})
            report = f"Report of scan {data['scan_code']}: {data['report_type']}, {data['selection_type']}\n"
            return self.reply(200, report.encode(), 'application/octet-stream')
        self.reply(404, {'message': f'{path} is not known.'})

    def sw360(self, method):
        if NAME != 'sw360':
            return self.reply(405, {'message': 'Not allowed.'})
        auth = self.headers.get('Authorization', '')
        if not auth.startswith('Token ') or not auth[6:].strip():
            return self.reply(401, {'message': 'Unauthorized.'})
        url = urlparse(self.path)
        parts = [part for part in url.path.split('/') if part]
        kind = next((part for part in parts if part in STORE), None)
        if kind is None:
            return self.reply(404, {'message': f'{url.path} is not known.'})
        base = url.path[:url.path.index('/' + kind)]
        parts = parts[parts.index(kind):]

        def hal(collection, key):
            return dict(STORE[collection][key], _links={'self': {'href': f'http://localhost:{PORT}{base}/{collection}/{key}'}})

        if len(parts) > 1 and parts[1] not in STORE[kind]:
            return self.reply(404, {'message': f'{kind} {parts[1]} does not exist.'})
        if method == 'GET' and len(parts) == 1:
            name = parse_qs(url.query).get('name', [None])[0]
            found = [hal(kind, key) for key, value in STORE[kind].items() if name in (None, value['name'])]
            return self.reply(200, {'_embedded': {'sw360:' + kind: found}})
        if method == 'GET' and len(parts) == 2:
            resource = hal(kind, parts[1])
            if kind == 'components':
                releases = [hal('releases', key) for key, value in STORE['releases'].items() if value['componentId'] == parts[1]]
                resource['_embedded'] = {'sw360:releases': releases}
            return self.reply(200, resource)
        if method == 'POST' and len(parts) == 1:
            key = str(sum(len(resources) for resources in STORE.values()) + 1)
            STORE[kind][key] = self.body()
            return self.reply(201, hal(kind, key))
        if method == 'PATCH' and kind == 'projects' and parts[2:] == ['releases']:
            project = STORE[kind][parts[1]]
            project['releaseIds'] = sorted(set(project.get('releaseIds', [])) | set(self.body()))
            return self.reply(200, hal(kind, parts[1]))
        self.reply(404, {'message': f'{method} {url.path} is not known.'})


ThreadingHTTPServer(('localhost', PORT), Handler).serve_forever()
