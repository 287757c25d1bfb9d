#!/usr/bin/env python3
"""Stand-in for the creator's server, "the VPS", that the IxreVo app talks to through CloudClient.

The real VPS can't be had here. This one answers the calls that the app makes (see the README),
with Python's standard library only: its state lives in memory, uploaded videos in a temporary
folder; videos are measured with Debian's ffprobe and ffmpeg. The social platforms, which can't be
had either, are a stand-in too: platforms.json beside this file holds each platform's account.

Usage: python3 stubs/vps.py PORT    (listens on 127.0.0.1:PORT)
"""
import json, os, re, secrets, statistics, subprocess, sys, tempfile, unicodedata
from collections import Counter
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, quote, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'platforms.json'), encoding='utf-8') as f:
    PLATFORMS = {k: v for k, v in json.load(f).items() if k.isupper()}

# The questionnaire: for each option, what it tells the report ('+' strength, '-' weakness, '>' priority).
QUESTIONS = [
    ('platform', 'Sur quelle plateforme publies-tu le plus ?', [
        ('TikTok', '>', 'Vise 3 vidéos courtes par semaine et compare leurs 3 premières secondes.'),
        ('YouTube', '>', 'Soigne titre et miniature : ce sont eux qui déclenchent le clic.'),
        ('Instagram', '>', 'Alterne Reels et carrousels, et mesure les enregistrements.'),
        ('Facebook', '>', 'Publie dans ta page et réponds aux commentaires dans l’heure.')]),
    ('frequency', 'À quel rythme publies-tu ?', [
        ('Chaque jour', '+', 'Tu publies chaque jour : assez de vidéos pour comparer tes essais.'),
        ('Plusieurs fois par semaine', '+', 'Ton rythme de plusieurs vidéos par semaine permet d’apprendre vite.'),
        ('Une fois par semaine', '-', 'Une vidéo par semaine donne peu de résultats à comparer.'),
        ('Moins d’une fois par semaine', '-', 'Moins d’une vidéo par semaine : trop peu de publications pour apprendre.')]),
    ('hook', 'Tes vidéos annoncent-elles leur sujet dès les premières secondes ?', [
        ('Toujours', '+', 'Ton sujet est posé dès les premières secondes.'),
        ('Parfois', '-', 'Ton accroche n’est pas systématique.'),
        ('Rarement', '-', 'Tes vidéos annoncent rarement leur sujet au début.')]),
    ('goal', 'Quel est ton objectif principal ?', [
        ('Gagner des abonnés', '>', 'Termine chaque vidéo par une raison claire de s’abonner.'),
        ('Vendre une offre', '>', 'Présente ton offre dans une vidéo sur cinq, avec un lien unique.'),
        ('Trouver des partenariats', '>', 'Prépare une fiche média : audience, vues médianes, exemples.')]),
    ('followers_target', 'Combien d’abonnés vises-tu dans trois mois ?', [
        ('1 000', None, ''), ('10 000', None, ''), ('50 000', None, ''), ('100 000 et plus', None, '')]),
]
OPTIONS = {i: [o[0] for o in opts] for i, _, opts in QUESTIONS}
# What a weakness asks of the creator.
FIXES = {'frequency': 'Fixe un calendrier réaliste, par exemple deux vidéos par semaine.',
         'hook': 'Annonce le sujet dans la première phrase et dans le texte à l’écran.'}

# The video review's grid: title, then what a YES and a NO tell.
REVIEW = [
    ('hook', 'Le sujet est-il annoncé dans les 2 premières secondes ?', 'Le sujet est annoncé tout de suite.',
     'Annonce le sujet dès les 2 premières secondes.'),
    ('text', 'Un texte à l’écran résume-t-il la promesse ?', 'Un texte à l’écran porte la promesse.',
     'Ajoute un texte court qui résume la promesse.'),
    ('subtitles', 'Les paroles sont-elles sous-titrées ?', 'Les paroles sont sous-titrées.',
     'Sous-titre les paroles : beaucoup regardent sans le son.'),
    ('cta', 'La fin invite-t-elle à une action ?', 'La fin invite à agir.',
     'Termine par une action précise : commenter, s’abonner, enregistrer.'),
]

FOLDER = tempfile.mkdtemp(prefix='vps-')
intake, media, files, reviews = {}, [], {}, {}
states, connected, observations, posts = {}, set(), [], []


class Refused(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


# UTC timestamps, written alike so that dispatch() can compare them as text.
STAMP = '%Y-%m-%dT%H:%M:%SZ'


def now():
    return datetime.now(timezone.utc).strftime(STAMP)


def fr(number):
    return ('%g' % number).replace('.', ',')


def answered():
    return {q: a for q, a in intake.get('answers', {}).items() if a in OPTIONS.get(q, [])}


def stored_intake():
    answers = answered()
    complete = len(answers) == len(QUESTIONS) and bool(intake.get('handle', '').strip())
    return dict(intake, answers=answers, completed=complete)


def save_intake(body):
    intake.clear()
    intake.update({k: str(body.get(k) or '') for k in ('handle', 'niche', 'audience')}, answers=dict(body.get('answers') or {}))
    return stored_intake()


def questions():
    return {'questions': [{'id': i, 'title': t, 'options': OPTIONS[i]} for i, t, _ in QUESTIONS],
            'intake': stored_intake(), 'suggestion': suggestion()}


def words(text):
    plain = unicodedata.normalize('NFKD', text).encode('ascii', 'ignore').decode().lower()
    return [w for w in re.findall(r'[a-z0-9]+', plain) if len(w) > 3]


def report():
    data = stored_intake()
    answers = data['answers']
    strengths, weaknesses, priorities = [], [], []
    for i, title, opts in QUESTIONS:
        if i not in answers:
            priorities.append('Réponds à la question « %s »' % title)
            continue
        kind, note = next((k, n) for o, k, n in opts if o == answers[i])
        if kind == '+': strengths.append(note)
        if kind == '-': weaknesses.append(note); priorities.append(FIXES[i])
        if kind == '>': priorities.append(note)
    niche = data.get('niche', '').strip()
    tags = list(dict.fromkeys('#' + w for w in words(niche)))
    parts = [p for p in ('@' + data['handle'] if data.get('handle') else '', niche, answers.get('platform', '')) if p]
    summary = ' · '.join(parts) + ('. Objectif : %s.' % answers['goal'].lower() if 'goal' in answers else '.')
    result = {'summary': summary if parts else 'Questionnaire encore vide : réponds aux questions pour obtenir ton diagnostic.',
              'generated_at': now(), 'intake': data, 'strengths': strengths, 'weaknesses': weaknesses, 'priorities': priorities,
              'hashtags': tags,
              'hashtags_basis': 'Tirés des mots de ta niche déclarée : « %s ».' % niche if niche else 'Renseigne ta niche pour obtenir des hashtags.',
              'limitation': 'Diagnostic tiré de tes réponses déclarées ; il ne prédit ni vues ni revenus.'}
    if observations:
        profile = analysis()
        result['measured'] = {k: profile[k] for k in ('measured_videos', 'views_total', 'observed_at', 'positioning')}
    return result


def revenue(body):
    try:
        v = {k: float(body[k]) for k in ('sponsors', 'sponsor_fee', 'affiliate_sales', 'affiliate_commission', 'eligible_views', 'rpm', 'clients', 'client_fee')}
    except (KeyError, TypeError, ValueError):
        raise Refused('Renseigne un nombre dans chaque champ.')
    sources = {'Partenariats': v['sponsors'] * v['sponsor_fee'], 'Affiliation': v['affiliate_sales'] * v['affiliate_commission'],
               'Publicité': v['eligible_views'] / 1000 * v['rpm'], 'Accompagnement': v['clients'] * v['client_fee']}
    return {'sources': sources, 'total': sum(sources.values()),
            'limitation': 'Montants bruts calculés avec tes hypothèses, avant impôts, frais et commissions des plateformes.'}


def upload(name, data):
    path = os.path.join(FOLDER, secrets.token_hex(6) + '.mp4')
    with open(path, 'wb') as out:
        out.write(data)
    probe = subprocess.run(['ffprobe', '-v', 'error', '-show_entries', 'format=format_name,duration:stream=codec_type,width,height',
                            '-of', 'json', path], capture_output=True, text=True)
    info = json.loads(probe.stdout or '{}')
    streams = info.get('streams', [])
    video = next((s for s in streams if s.get('codec_type') == 'video'), None)
    if probe.returncode or 'mp4' not in info.get('format', {}).get('format_name', '') or not video:
        os.remove(path)
        raise Refused('« %s » n’est pas une vidéo MP4 lisible.' % name)
    duration, width, height = round(float(info['format'].get('duration', 0)), 1), video['width'], video['height']
    audio = any(s.get('codec_type') == 'audio' for s in streams)
    advice = []
    if width >= height: advice.append('Vidéo horizontale ou carrée : recadre-la en 9:16 pour les formats courts.')
    if duration > 60: advice.append('Plus de 60 s : raccourcis-la pour les Reels et les Shorts.')
    if not audio: advice.append('Aucune piste audio : ajoute une voix ou une musique.')
    if min(width, height) < 720: advice.append('Résolution sous 720p : exporte-la en 1080 × 1920 si possible.')
    row_id = os.path.basename(path)[:-4]
    row = {'id': row_id, 'name': name, 'url': 'https://media-server.example/media/%s.mp4' % row_id,
           'analysis': {'duration': duration, 'width': width, 'height': height, 'audio': audio,
                        'recommendations': advice or ['Format adapté aux vidéos courtes verticales.'],
                        'limitation': 'Mesure technique du fichier : elle ne dit rien de l’intérêt du contenu.'}}
    media.append(row)
    files[row_id] = path
    return row


def find_media(row_id):
    row = next((r for r in media if r['id'] == row_id), None)
    if not row:
        raise Refused('Vidéo introuvable.', 404)
    return row


def delete(body):
    row = find_media(body.get('id'))
    media.remove(row)
    reviews.pop(row['id'], None)
    os.remove(files.pop(row['id']))
    return {'deleted': row['id']}


def cues(row):
    """Frames sampled at 5 per second: scene changes, seconds of black, seconds of silence."""
    command = ['ffmpeg', '-nostdin', '-hide_banner', '-nostats', '-i', files[row['id']],
               '-vf', "fps=5,blackdetect=d=0.2:pix_th=0.10,select='gt(scene,0.3)',showinfo"]
    if row['analysis']['audio']:
        command += ['-af', 'silencedetect=n=-50dB:d=0.5']
    log = subprocess.run(command + ['-f', 'null', '-'], capture_output=True, text=True).stderr
    total = lambda key: round(sum(float(x) for x in re.findall(key + r':\s*([\d.]+)', log)), 1)
    return {'scene_changes': len(re.findall(r'Parsed_showinfo.*\] n:\s*\d+', log)),
            'black_seconds': total('black_duration'), 'silence_seconds': total('silence_duration')}


def get_review(row_id):
    find_media(row_id)
    return reviews.get(row_id, {'completed': False, 'annotations': {}, 'note': ''})


def save_review(body):
    row = find_media(body.get('id'))
    given = body.get('annotations') or {}
    answers = {i: given.get(i) if given.get(i) in ('YES', 'NO') else 'UNKNOWN' for i, *_ in REVIEW}
    measured = cues(row)
    advice = [no for i, _, _, no in REVIEW if answers[i] == 'NO']
    if measured['black_seconds']:
        advice.append('%s s de passages noirs : coupe-les, surtout au début.' % fr(measured['black_seconds']))
    if measured['silence_seconds'] >= 1:
        advice.append('%s s de silence : resserre le montage ou ajoute un fond sonore.' % fr(measured['silence_seconds']))
    if row['analysis']['duration'] / (measured['scene_changes'] + 1) > 5:
        advice.append('Peu de changements visuels : varie les plans pour garder l’attention.')
    reviews[row['id']] = {'completed': True, 'annotations': answers, 'note': str(body.get('note') or ''), 'cues': measured,
                          'generated_at': now(), 'strengths': [yes for i, _, yes, _ in REVIEW if answers[i] == 'YES'],
                          'recommendations': advice, 'unverified': [t for i, t, *_ in REVIEW if answers[i] == 'UNKNOWN'],
                          'limitation': 'Tes réponses et trois mesures du fichier ; le rythme ressenti reste à juger en relisant.'}
    return reviews[row['id']]


def platform(body, must_be_connected=False):
    name = body.get('platform')
    if name not in PLATFORMS:
        raise Refused('Plateforme inconnue.')
    if must_be_connected and name not in connected:
        raise Refused('Associe d’abord ton compte %s.' % name)
    return name


def connect(body, host):
    name = platform(body)
    if not PLATFORMS[name]['configured']:
        raise Refused('L’application développeur n’est pas configurée pour %s.' % name)
    state = secrets.token_urlsafe(16)
    states[state] = name
    return {'url': '%s?client_id=ixrevo&response_type=code&state=%s&redirect_uri=%s' % (
        PLATFORMS[name]['authorize'], state, quote('http://%s/accounts/callback' % host, safe=''))}


def callback(query):
    """Where the platform's redirect lands once the creator has authorised the app."""
    name = states.pop(query.get('state', [''])[0], None)
    if not name or not query.get('code'):
        raise Refused('Autorisation inconnue ou déjà utilisée.')
    connected.add(name)
    return {'platform': name, 'connected': True}


def sync(body):
    name = platform(body, True)
    account = PLATFORMS[name]
    observations.append({'platform': name, 'account': account['username'], 'observed_at': now(),
                         'videos': [dict(v) for v in account['videos']]})
    return observations[-1]


def analysis():
    latest = {o['platform']: o for o in observations}
    if not latest:
        return {'account': '', 'measured_videos': None, 'views_total': None, 'median_views': None, 'observed_at': '',
                'positioning': {}, 'best_videos': [], 'official_observations': [],
                'recommendations': ['Associe un compte puis lance « Collecter les données du compte ».'],
                'limitation': 'Aucune collecte enregistrée : aucun chiffre n’est affiché.'}
    last = max(latest.values(), key=lambda o: o['observed_at'])
    videos = [dict(v, observed_at=o['observed_at']) for o in latest.values() for v in o['videos']]
    views = [v['views'] for v in videos]
    median = statistics.median(views)
    tagged = {}
    for v in videos:
        for tag in dict.fromkeys(t.lower() for t in re.findall(r'#\w+', v['caption'])):
            tagged.setdefault(tag, []).append(v['views'])
    topics = sorted(tagged.items(), key=lambda t: (-len(t[1]), t[0]))
    advice = []
    repeated = {t: v for t, v in tagged.items() if len(v) > 1}
    if repeated:
        tag, average = max(((t, statistics.mean(v)) for t, v in repeated.items()), key=lambda t: t[1])
        if average > median:
            advice.append('Tes vidéos %s font %s vues en moyenne, au-dessus de ta médiane : teste un nouvel angle sur ce thème.'
                          % (tag, '{:,.0f}'.format(average).replace(',', ' ')))
    if max(views) >= 3 * median:
        advice.append('Ta meilleure vidéo fait %s fois ta médiane : reprends son accroche.' % fr(round(max(views) / median, 1)))
    bare = sum(1 for v in videos if '#' not in v['caption'])
    if bare:
        advice.append('%d vidéo(s) sans hashtag : ajoute 2 ou 3 hashtags de ta niche.' % bare)
    if len(videos) < 5:
        advice.append('Moins de 5 vidéos mesurées : les écarts peuvent venir du hasard.')
    return {'account': last['account'], 'measured_videos': len(videos), 'views_total': sum(views), 'median_views': median,
            'observed_at': last['observed_at'],
            'positioning': {'topics': [{'name': t, 'videos': len(v)} for t, v in topics],
                            'limitation': 'Thèmes lus dans les hashtags des légendes collectées.'},
            'recommendations': advice,
            'limitation': 'Vues relevées par les API officielles à la date indiquée ; elles ne prédisent pas les vues futures.',
            'best_videos': [{'caption': v['caption'], 'metrics': {'views': v['views']}, 'observed_at': v['observed_at']}
                            for v in sorted(videos, key=lambda v: -v['views'])[:3]],
            'official_observations': observations}


def suggestion():
    if not observations:
        return {}
    profile = analysis()
    return {'handle': profile['account'], 'niche': ', '.join(t['name'][1:] for t in profile['positioning']['topics'][:3])}


def publish(body):
    again = [p for p in posts if p['request_id'] == body.get('request_id')]
    if again:
        return {'posts': again}
    if body.get('approved') is not True:
        raise Refused('La publication doit être relue et approuvée.')
    find_media(body.get('media_id'))
    targets = body.get('platforms') or []
    if not targets:
        raise Refused('Choisis au moins un compte.')
    for name in targets:
        platform({'platform': name}, True)
        if name in ('INSTAGRAM', 'FACEBOOK') and body.get('privacy') != 'PUBLIC':
            raise Refused('%s ne publie qu’en visibilité publique.' % name)
        if name == 'YOUTUBE' and body.get('made_for_kids') is None:
            raise Refused('YouTube : précise si la vidéo est destinée aux enfants.')
        if name == 'TIKTOK' and body.get('tiktok_privacy') not in PLATFORMS[name]['privacy_level_options']:
            raise Refused('TikTok : choisis une visibilité parmi celles de ton compte.')
        if name == 'FACEBOOK' and body.get('page_id') not in [p['id'] for p in PLATFORMS[name]['pages']]:
            raise Refused('Facebook : choisis une page autorisée.')
    due = now()
    if body.get('due'):
        try:
            due = datetime.fromisoformat(body['due'].replace('Z', '+00:00')).astimezone(timezone.utc).strftime(STAMP)
        except ValueError:
            raise Refused('Date prévue invalide.')
    made = [{'id': secrets.token_hex(6), 'request_id': body.get('request_id'), 'media_id': body['media_id'], 'platform': name,
             'caption': str(body.get('caption') or ''), 'due': due, 'status': 'QUEUED', 'error': '', 'message': ''} for name in targets]
    posts.extend(made)
    return {'posts': made}


def dispatch():
    """Hands each queued post whose time has come to its platform, which accepts it."""
    for post in posts:
        if post['status'] == 'QUEUED' and post['due'] <= now():
            post['status'] = 'SUBMITTED'
            post['message'] = 'Transfert accepté par %s (référence %s).' % (post['platform'], post['id'])


def cancel(body):
    dispatch()
    post = next((p for p in posts if p['id'] == body.get('id')), None)
    if not post:
        raise Refused('Publication introuvable.', 404)
    if post['status'] != 'QUEUED':
        raise Refused('Seule une publication programmée peut être annulée.')
    post['status'] = 'CANCELLED'
    return post


def listed_posts():
    dispatch()
    return sorted(posts, key=lambda p: p['due'])


def accounts():
    return [{'platform': k, 'configured': v['configured'], 'connected': k in connected} for k, v in PLATFORMS.items()]


def creator():
    account = PLATFORMS[platform({'platform': 'TIKTOK'}, True)]
    return {'creator_username': account['username'], 'privacy_level_options': account['privacy_level_options']}


# Each call: (method, path) -> function of the JSON body, the query and the Host header.
ROUTES = {
    ('GET', 'coaching/questions'): lambda body, query, host: questions(),
    ('POST', 'coaching/intake'): lambda body, query, host: save_intake(body),
    ('GET', 'coaching/report'): lambda body, query, host: report(),
    ('POST', 'coaching/revenue'): lambda body, query, host: revenue(body),
    ('GET', 'profile/analysis'): lambda body, query, host: analysis(),
    ('GET', 'media'): lambda body, query, host: media,
    ('POST', 'media/delete'): lambda body, query, host: delete(body),
    ('GET', 'media/review/questions'): lambda body, query, host: [{'id': i, 'title': t} for i, t, *_ in REVIEW],
    ('POST', 'media/review'): lambda body, query, host: save_review(body),
    ('GET', 'accounts'): lambda body, query, host: accounts(),
    ('POST', 'accounts/connect'): lambda body, query, host: connect(body, host),
    ('GET', 'accounts/callback'): lambda body, query, host: callback(query),
    ('POST', 'accounts/disconnect'): lambda body, query, host: connected.discard(platform(body)) or {'connected': False},
    ('POST', 'sync'): lambda body, query, host: sync(body),
    ('GET', 'posts'): lambda body, query, host: listed_posts(),
    ('POST', 'posts'): lambda body, query, host: publish(body),
    ('POST', 'posts/cancel'): lambda body, query, host: cancel(body),
    ('GET', 'tiktok/creator'): lambda body, query, host: creator(),
    ('GET', 'facebook/pages'): lambda body, query, host: PLATFORMS[platform({'platform': 'FACEBOOK'}, True)]['pages'],
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def read(self):
        if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        data = b''
        while True:
            size = int(self.rfile.readline().split(b';')[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if not size:
                return data

    def answer(self, method):
        url = urlsplit(self.path)
        path, query, data = url.path.lstrip('/'), parse_qs(url.query), self.read()
        try:
            if (method, path) == ('POST', 'media'):
                result = upload(query.get('name', ['video.mp4'])[0], data)
            else:
                body = json.loads(data or b'{}')
                if method == 'GET' and path.startswith('media/review/') and path != 'media/review/questions':
                    result = get_review(path[len('media/review/'):])
                elif (method, path) in ROUTES:
                    result = ROUTES[(method, path)](body, query, self.headers['Host'])
                else:
                    raise Refused('Appel inconnu : %s %s' % (method, path), 404)
            self.send(200, result)
        except Refused as refused:
            self.send(refused.status, {'error': str(refused)})

    def send(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('VPS stand-in on http://127.0.0.1:%d/' % server.server_port, flush=True)
    server.serve_forever()
